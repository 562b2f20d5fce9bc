/*
 * Lists plain group names and highlights at most one chosen row. The chosen index lives in choose
 * and starts at -1. Tapping a row stores its position, redraws the whole list through
 * notifyDataSetChanged and then reports the position to GroupTouchListener.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R

import org.jetbrains.anko.textColorResource

class GroupAdapter(var context: Context, var groupList: List<String>, var isFloorView: Boolean) : RecyclerView.Adapter<GroupAdapter.MyHolder>() {
    /**
     * lateinit: setListener must run before any row is tapped, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: GroupTouchListener
    fun setListener(listener: GroupTouchListener) { this.listener = listener }
    // -1 means no item is selected
    private var choose: Int = -1
    /**
     * Only stores the index and does not notify, so the list shows the new highlight only after
     * the caller refreshes it; -1 clears the highlight.
     */
    fun setChoose(choose: Int) { this.choose = choose }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_group, parent, false)
        return MyHolder(view);
    }

    override fun getItemCount(): Int = groupList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var group = groupList.get(position)
        holder.tv_group_name.text = group
        holder.root.setOnClickListener {
            choose = position
            // A full refresh is used so the previously chosen row also rebinds and loses its
            // highlight.
            notifyDataSetChanged()
            if (listener != null) {
                listener.onClick(position)
            }
        }
        // Example: with choose = 2, row 2 shows cover_choose with main_color text, and every other
        // row hides the cover with GONE and uses black text.
        if (position == choose) {
            holder.cover_choose.visibility = View.VISIBLE
            holder.tv_group_name.textColorResource = R.color.main_color
        } else {
            holder.cover_choose.visibility = View.GONE
            holder.tv_group_name.textColorResource = R.color.black
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tv_group_name = view.findViewById<TextView>(R.id.tv_group_name)
        var root = view.findViewById<FrameLayout>(R.id.rootView)
        var cover_choose = view.findViewById<ImageView>(R.id.cover_choose)
    }

    public interface GroupTouchListener {
        public fun onClick(position: Int)
    }
}
