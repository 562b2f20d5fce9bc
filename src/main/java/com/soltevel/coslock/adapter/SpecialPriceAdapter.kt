/*
 * Lists special prices by date and reports taps on a per-row reduce icon. The adapter only passes
 * the tapped position through listener. priceList is a MutableList, but the adapter never changes
 * it, so any removal and refresh after onReduce is left to the listener.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.SpecialPriceBean

class SpecialPriceAdapter(var context: Context, var priceList: MutableList<SpecialPriceBean>) : RecyclerView.Adapter<SpecialPriceAdapter.MyHolder>() {
    /**
     * Must be set before a reduce icon is tapped, or the tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: ReduceListener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_special_price, parent, false))
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = priceList[position]
        // Strips every ".00" substring for display, so "120.00" shows as "120" while "120.50"
        // stays unchanged.
        holder.price!!.text = bean.price.replace(".00", "")
        holder.date!!.text = bean.date
        holder.reduce!!.setOnClickListener {
            listener.onReduce(position)
        }
    }

    override fun getItemCount(): Int {
        return priceList.size
    }

    interface ReduceListener {
        fun onReduce(pos: Int)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var price: TextView? = itemView.findViewById(R.id.tv_price)
        var date: TextView? = itemView.findViewById(R.id.tv_date)
        var reduce: ImageView? = itemView.findViewById(R.id.iv_reduce)
    }
}
