/*
 * Lists UserInfo entries with an avatar, name, mobile and validity period, and forwards row taps
 * to an optional OnItemClickLisenter. Each bind sets every text view in both branches, so recycled
 * rows keep no stale text. onViewRecycled cancels the pending avatar load and restores the
 * placeholder. The listener can be set through setOnItemClickListener or the public property, and
 * taps are ignored while it is null.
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
import com.bumptech.glide.Glide

class ManagerUserAdapter(var context: Context, var list: List<UserInfo>)
    : RecyclerView.Adapter<ManagerUserAdapter.MyHolder>(){
    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_manageuser,null)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = list.get(position)
        Util.loadServiceRoundImg(
            holder.ivHeader!!,
            item.avatar,
            R.mipmap.welcome_icon
        )
        // An empty nickname falls back to the no_id_user string resource.
        if (!Util.isEmpty(item.nickname)){
            holder.tvName!!.text = item.nickname
        }else{
            holder.tvName!!.text = context.getString(R.string.no_id_user)
        }
        // An empty mobile clears tvPhone.
        if (!Util.isEmpty(item.mobile)){
            holder.tvPhone!!.text = item.mobile
        }else{
            holder.tvPhone!!.text = ""
        }
        // Empty or "0" in either field means no limit. Otherwise both fields must parse
        // as Int, or toInt throws NumberFormatException.
        if (!Util.isEmpty(item.start_time) && !Util.isEmpty(item.end_time) && !"0".equals(item.start_time) && !"0".equals(item.end_time)){
            // Each bound is passed through Util.Integer2String with 8 as the second argument, and
            // the two results are joined with " - ".
            holder.tvTime!!.text = Util.Integer2String(item.start_time.toInt(), 8) +  " - " + Util.Integer2String(item.end_time.toInt(), 8)
        }else{
            holder.tvTime!!.text = context.getString(R.string.time_limit_forever)
        }
        // position is captured at bind time, so the listener receives the index the row had when
        // it was last bound.
        holder.itemView.setOnClickListener {
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)
        }
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Cancelling the Glide request keeps a slow load for the previous user from appearing in
        // the reused row.
        Glide.with(context).clear(holder.ivHeader!!)
        holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view){
        var ivHeader = view.findViewById<ImageView>(R.id.iv_head)
        var tvName = view.findViewById<TextView>(R.id.tv_name)
        var tvPhone = view.findViewById<TextView>(R.id.tv_phone)
        var tvTime = view.findViewById<TextView>(R.id.tv_time)
    }

    /**
     * Despite its name, this is called on each row tap with the row view and its bound position.
     */
    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }
}
