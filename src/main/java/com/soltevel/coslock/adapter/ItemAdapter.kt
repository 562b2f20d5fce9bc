/*
 * Shows entries from itemList as an icon with a name. On a row tap, it passes the tapped entry's
 * act_type to the listener instead of its position, so the host dispatches by action rather than
 * by index.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.ItemBean

class ItemAdapter(var context: Context, var itemList: List<ItemBean>) :
    RecyclerView.Adapter<ItemAdapter.MyHolder>() {

    /**
     * Must be set with setListener before any tap, because reading an unset lateinit property
     * throws.
     */
    private lateinit var listener: ItemClickListener
    fun setListener(listener: ItemClickListener) { this.listener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Inflated without a parent; RecyclerView attaches the row view itself when it lays it
        // out.
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.item_adapter_item, null)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = itemList[position]
        holder.name.text = bean.name
        holder.icon.setImageResource(bean.icon)

        holder.root.setOnClickListener {
            // act_type comes from the bean captured at bind time, and a later bind of this holder
            // replaces this listener.
            listener.onClick(bean.act_type)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var root = view.findViewById<LinearLayout>(R.id.ll_root)
        var name = view.findViewById<TextView>(R.id.tv_name)
        var icon = view.findViewById<ImageView>(R.id.iv_icon)
    }

    interface ItemClickListener {
        fun onClick(type: Int)
    }
}
