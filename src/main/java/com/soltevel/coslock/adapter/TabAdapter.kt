/*
 * Shows each string of tabList as one row and passes a tap on a row's root view to the
 * TabClickListener given to setListener, with that row's position. With no listener set, taps do
 * nothing.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R

/**
 * Drop-down list of tab names; a tap reports the row's position.
 */
class TabAdapter(var context: Context, var tabList: MutableList<String>) : RecyclerView.Adapter<TabAdapter.MyHolder>() {

    private var listener: TabClickListener? = null
    fun setListener(listener: TabClickListener) { this.listener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // The parent is passed so the row gets its layout params from the RecyclerView, and
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_adapter_group, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = tabList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.tv_group_name.text = tabList[position]
        holder.root.setOnClickListener {
            // The position is the one this row had when it was bound. After tabList changes, the
            // adapter must be notified so the rows are bound again and taps report current
            // indices.
            listener?.onClick(position)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tv_group_name = view.findViewById<TextView>(R.id.tv_group_name)
        var root = view.findViewById<FrameLayout>(R.id.rootView)
    }

    interface TabClickListener {
        fun onClick(position: Int)
    }
}
