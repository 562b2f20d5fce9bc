/*
 * Shows an ArrayList of UserInfo as RecyclerView rows built from item_adapter_user_check_out, each
 * with an avatar, nickname, mobile number and a start-end time range. Rows are bound straight from
 * list by position, so the caller must notify the adapter after changing the list.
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
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.utils.Util

import java.util.ArrayList

class CheckOutAdapter(
    var context: Context,
    var list: ArrayList<UserInfo>
) : RecyclerView.Adapter<CheckOutAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val s = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = s.inflate(R.layout.item_adapter_user_check_out, parent, false) as View
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val userInfo = list[position]
        val head = userInfo.avatar
        // An empty avatar shows the default icon; the load also replaces a reused row's pending one.
        Util.loadServiceRoundImg(holder.head!!, head, R.mipmap.welcome_icon)
        holder.name!!.text=userInfo.nickname
        holder.number!!.text=userInfo.mobile
        // Both times are converted with toInt() and formatted by Util.Integer2String with the same
        // second argument, 9. They are then joined as "start-end" in one text view.
        val startTime = Util.Integer2String(userInfo.start_time.toInt(), 9)
        val endTime = Util.Integer2String(userInfo.end_time.toInt(), 9)
        holder.time!!.text="$startTime-$endTime"
    }

    /**
     * Holds views found once per inflated row; every id must exist in the layout, since binding
     * dereferences each one with !!.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var head: ImageView? = itemView.findViewById(R.id.iv_head)
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var number: TextView? = itemView.findViewById(R.id.tv_number)
        var time: TextView? = itemView.findViewById(R.id.tv_time)

    }
}
