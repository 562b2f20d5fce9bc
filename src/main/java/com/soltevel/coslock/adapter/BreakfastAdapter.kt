/*
 * Lists users in a RecyclerView with avatar, name, phone and access time range, and reports a
 * tapped user's id through UseListener. Each bind sets every text view in both branches, so a
 * recycled row never keeps old values. The listener is lateinit and must be assigned before any
 * row is tapped.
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
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.utils.Util

class BreakfastAdapter(var context:Context,var list:List<UserInfo>):RecyclerView.Adapter<BreakfastAdapter.MyHolder>() {

    lateinit var listener: UseListener

    class MyHolder(view:View):RecyclerView.ViewHolder(view){
        lateinit var root:FrameLayout
        var ivHeader:ImageView? = view.findViewById(R.id.iv_header)
        var tvName:TextView? = view.findViewById(R.id.tv_name)
        var tvPhone:TextView? = view.findViewById(R.id.tv_phone)
        var tvTime:TextView? = view.findViewById(R.id.tv_time)

        init {
            root = view.findViewById(R.id.root)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_atapter_breakfase,null)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val userInfo = list[position]
        Util.loadServiceRoundImg(holder.ivHeader!!,userInfo.avatar,R.mipmap.welcome_icon)
        // An empty nickname falls back to the no_id_user string, so the name cell is never blank.
        if (!Util.isEmpty(userInfo.nickname)){
            holder.tvName!!.text = userInfo.nickname
        }else{
            holder.tvName!!.text = context.getString(R.string.no_id_user)
        }
        if (!Util.isEmpty(userInfo.mobile)){
            holder.tvPhone!!.text = userInfo.mobile
        }else{
            holder.tvPhone!!.text = ""
        }
        // Both times are numeric strings; empty or "0" in either means no limit and shows the
        // forever label instead of a range.
        if (!Util.isEmpty(userInfo.start_time)&&!Util.isEmpty(userInfo.end_time)&&userInfo.start_time!="0"&&userInfo.end_time!="0"){
            // toInt() throws NumberFormatException on a non-numeric time. substring(5) drops the
            // first five characters of Util's formatted result, so that result must be at least
            // five characters long.
            val start = Util.Integer2String(userInfo.start_time.toInt(),8).substring(5)
            val end = Util.Integer2String(userInfo.end_time.toInt(),8).substring(5)
            holder.tvTime!!.text = "$start - $end"
        }else{
            holder.tvTime!!.text = context.getString(R.string.time_limit_forever)
        }
        // The click handler captures this row's userInfo, so each tap reports the uid bound at
        // that position. uid.toInt() needs a numeric uid.
        holder.root.setOnClickListener {
            if (listener!=null){
                listener.onUse(userInfo.uid.toInt())
            }
        }
    }

    /**
     * Receives the uid of a tapped row as an Int.
     */
    interface UseListener{
        fun onUse(id:Int)
    }
}
