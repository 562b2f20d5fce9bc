/*
 * Shows limited passwords, one row each, with the password, its note and a validity text chosen by
 * type. Type 1 shows the start and end times joined by " - ". Type 2 shows the forever string and
 * type 3 the single-use string. Rows have no click handling.
 */
package com.soltevel.coslock.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.LimitPswd

class LimitPswdAdapter(var context: Context, var limiPswdList: List<LimitPswd>)
    : RecyclerView.Adapter<LimitPswdAdapter.MyHolder>() {

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The text views for the password, validity text and note are looked up once per holder
         * and reused on each bind.
         */
        var tv_paswd = view.findViewById<TextView>(R.id.tv_paswd)
        var tv_time = view.findViewById<TextView>(R.id.tv_time)
        var tv_name= view.findViewById<TextView>(R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_limitpswd, parent,false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = limiPswdList.size

    @SuppressLint("WrongConstant")
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val limiPswd = limiPswdList[position]

        // For example, type 1 with start "08:00" and end "18:00" shows "08:00 - 18:00".
        when (limiPswd.type){
            1 ->{
                holder.tv_time.text = limiPswd.start_time + " - " + limiPswd.end_time
            }

            2 -> {
                holder.tv_time.text = context.getString(R.string.lock_time_type_forever)
            }

            3 ->{
                holder.tv_time.text = context.getString(R.string.lock_time_type_single)
            }
        }

        holder.tv_paswd.text = limiPswd.password
        // The note is shown in the name field.
        holder.tv_name.text = limiPswd.note
    }

}
