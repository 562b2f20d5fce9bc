/*
 * Lists PassBean entries as rows that share one avatar and one r_name passed to the constructor,
 * while the main text comes from each entry. The type field picks which PassBean field is shown,
 * and setTypeAndNotify changes it for every row at once.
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
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.utils.Util

class ManagerCardAdapter(var context: Context, var list: List<PassBean>, var avatar:String,var r_name:String,var phone:String,var type:Int)
    : RecyclerView.Adapter<ManagerCardAdapter.MyHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_manager_card,parent,false)
        return MyHolder(view)
    }

    /**
     * notifyDataSetChanged rebinds every visible row so all of them switch to the new type
     * together; changing type alone would leave already bound rows as they were.
     */
    fun setTypeAndNotify(type:Int){
        this.type = type;
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val passBean = list[position]
        Util.loadServiceRoundImg(
            holder.img!!,
            avatar,
            R.mipmap.welcome_icon
        )
        // A type of 1 shows the password; any other value, for example 2, shows card_num.
        if (type == 1){
            holder.name!!.text = passBean.password
        }else{
            holder.name!!.text = passBean.card_num
        }
        // The mobile view holds r_name, which is the same for every row.
        holder.mobile!!.text = r_name
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view){
        var img = view.findViewById<ImageView>(R.id.header)
        var name = view.findViewById<TextView>(R.id.tv_name)
        var mobile = view.findViewById<TextView>(R.id.tv_mobile)
    }
}
