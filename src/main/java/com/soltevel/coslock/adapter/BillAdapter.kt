/*
 * Shows bill entries in a RecyclerView, one row per BillSon2Bean, with its amount, time and note.
 * The adapter reads the list it was given directly, so a caller that changes or replaces that list
 * must notify the adapter.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.BillSon2Bean

class BillAdapter(var context: Context,var list:List<BillSon2Bean>):RecyclerView.Adapter<BillAdapter.MyHolder>() {

    class MyHolder(view: View):RecyclerView.ViewHolder(view){
        var money: TextView? = view.findViewById(R.id.tv_money)
        var time: TextView? = view.findViewById(R.id.tv_time)
        var note: TextView? = view.findViewById(R.id.tv_note)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params without adding it to the parent; RecyclerView attaches it later.
        val view = inflater.inflate(R.layout.layout_adapter_pay_list,parent,false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
       return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        holder.money!!.text = bean.order_cost
        holder.time!!.text = bean.create_time
        holder.note!!.text = bean.showMessage
    }
}
