/*
 * Renders one tab per Category name and highlights a single selected row. The index in choose
 * drives the styling in onBindViewHolder. A click reports the position to listener, moves choose
 * to it and rebinds every row, so the old highlight clears.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.Category

class RoomGroupAdapter2(var context: Context, var gList: List<Category>) : RecyclerView.Adapter<RoomGroupAdapter2.MyHolder>() {
    /**
     * Index of the highlighted row. Starting at 0 marks the first category as selected before any
     * click.
     */
    var choose = 0
    /**
     * Must be assigned before the first click, or the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: LabelListener

    interface LabelListener {
        fun onTouch(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.item_adapter_room_group2, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.group.text = gList[position].name
        if (position == choose) {
            holder.group.textSize = 16f
            holder.line.visibility = View.VISIBLE
        } else {
            holder.group.textSize = 14f
            // INVISIBLE rather than GONE keeps the line's space in the layout, so unselected rows
            // still reserve room for it.
            holder.line.visibility = View.INVISIBLE
        }
        holder.group.setOnClickListener {
            listener.onTouch(position)
            choose = position
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return gList.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var group = itemView.findViewById<TextView>(R.id.tv_group)
        var line = itemView.findViewById<View>(R.id.v_line)
    }

}
