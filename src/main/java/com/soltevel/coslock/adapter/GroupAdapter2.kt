/*
 * Shows Category names as tabs, with the tab at index 0 selected at first. Tapping a tab stores
 * its position in choose, rebinds every row and sends the category's room_category_id as a string
 * to GroupTouchListener. The selected tab is bold at 16sp with its underline visible; the others
 * are regular at 14sp with the underline hidden.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.Category

class GroupAdapter2(var context: Context, var groupList: List<Category>) : RecyclerView.Adapter<GroupAdapter2.MyHolder>() {
    /**
     * Must be assigned before the first tap; as a lateinit it throws if read while unset.
     */
    lateinit var listener: GroupTouchListener
    var choose = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Inflated with a null parent, so layout params from the row's XML root are not applied.
        var view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_group2, null)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = groupList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val category = groupList[position]
        holder.tv_group_name.text = category.name
        holder.root.setOnClickListener {
            choose = position
            notifyDataSetChanged()
            if (listener != null) {
                // Example: a category with room_category_id 7 is reported as "7".
                listener.onTouch(category.room_category_id.toString())
            }
        }
        if (position == choose) {
            // Safe call because v_underline is looked up as nullable; if the layout lacks it, only
            // the text size and typeface change.
            holder.v_underline?.visibility = View.VISIBLE
            holder.tv_group_name.textSize = 16f
            holder.tv_group_name.typeface = Typeface.DEFAULT_BOLD

        } else {
            // INVISIBLE keeps the underline's space, so tabs keep the same height whether or not
            // they are selected.
            holder.v_underline?.visibility = View.INVISIBLE
            holder.tv_group_name.textSize = 14f
            holder.tv_group_name.typeface = Typeface.DEFAULT
        }
    }


    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tv_group_name = view.findViewById<TextView>(R.id.tv_group_name)
        var v_underline = view.findViewById<View?>(R.id.v_underline)
        var root = view.findViewById<LinearLayout>(R.id.rootView)
    }

    interface GroupTouchListener {
        public fun onTouch(id: String)
    }
}
