/*
 * Shows group names as a single-choice set of labels: the entry at index choose is white on blue,
 * and every other entry is black on a light background. A tap reports the index to the
 * LabelListener, then makes it the new choice and rebinds all items so the highlight moves.
 * setListener must be called before any tap.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

class RoomGroupAdapter(var context: Context, var gList: List<String>) : RecyclerView.Adapter<RoomGroupAdapter.MyHolder>() {
    var choose = 0
    private lateinit var listener: LabelListener
    fun setListener(listener: LabelListener) { this.listener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomGroupAdapter.MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Because the parent passed here is null, the item root's layout_ attributes are ignored
        // rather than resolved against the RecyclerView.
        return MyHolder(inflater.inflate(R.layout.item_adapter_room_group, null))
    }

    override fun onBindViewHolder(holder: RoomGroupAdapter.MyHolder, position: Int) {
        holder.group.text = gList[position]
        if (position == choose) {
            holder.group.textColor = Color.WHITE
            holder.group.backgroundResource = R.drawable.shape_corner6_bule
        } else {
            holder.group.textColor = Color.BLACK
            holder.group.backgroundResource = R.drawable.shape_corner6_white_f2
        }
        // The listener is called before choose changes, so reading choose inside onTouch still
        // gives the previous selection.
        holder.group.setOnClickListener {
            listener.onTouch(position)
            choose = position
            notifyDataSetChanged()
        }

    }

    override fun getItemCount() = gList.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var group: TextView = itemView.findViewById(R.id.tv_group)

    }

    interface LabelListener {
        fun onTouch(position: Int)
    }
}
