/*
 * Shows door-open history rows and passes taps on some of them to a listener. getItemViewType
 * picks one of two row layouts by whether adminname is empty, and onCreateViewHolder returns the
 * matching one. onBindViewHolder resets and fills the row from its OpenLockHistory, choosing icons
 * and text by open_type, and onViewRecycled cancels image loads for rows being reused.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import org.jetbrains.anko.imageResource

//开锁记录的adapter
class LockRecordAdapter(var context:Context,var list:List<OpenLockHistory>):RecyclerView.Adapter<LockRecordAdapter.MyHolder>() {

    //添加点击事件
    lateinit var listener:UserClick
    /**
     * Receives the manage_id and lock_id of a tapped record, and is called only for the clickable
     * open_types listed further down. It must be assigned before such a row is tapped, because
     * reading an unset lateinit property throws.
     */
    interface UserClick{
        fun onClick(manage_id:Int,lock_id:Int)
    }

    //创建View
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val admin_inflate = inflate.inflate(R.layout.item_adapter_openlock_record, parent, false)
        val inflate_view = inflate.inflate(R.layout.item_adapter_openlock_record_no_admin, parent, false)
        return if(viewType == 0){
            MyHolder (admin_inflate)
        }else{
            MyHolder (inflate_view)
        }
    }
//数量
    override fun getItemCount(): Int {
        return  list.size
    }
//item类型
    override fun getItemViewType(position: Int): Int {
        val openLockHistory = list[position]
        // An empty adminname gives type 1 and a non-empty one gives type 0. So whenever the "@"
        // admin label below is written, the row uses the admin layout.
        return if(Util.isEmpty(openLockHistory.adminname)){
            return 1
        }else{
            0
        }
    }
//绑定
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val openLockHistory = list[position]
        // Status 1 shows a tick and any other value a cross, but types 6, 7 and 8 overwrite this
        // icon below.
        if(openLockHistory.status==1){
            holder.record!!.imageResource = R.drawable.tick
        }else{
            holder.record!!.imageResource = R.drawable.cross
        }
        if(!Util.isEmpty(openLockHistory.nickname)){
            holder.tvName!!.text = openLockHistory.nickname
        }else{
            holder.tvName!!.text = context.getString(R.string.no_id_user)
        }
        // Cleared on every bind because holders are reused, so a row without an admin name never
        // keeps an earlier row's label.
        holder.admin?.text = ""
        //按开门类型显示图标
        when(openLockHistory.open_type){
            "8"-> {
                holder.tvName!!.text = context.getString(R.string.lock_warn)
                holder.ivHeader!!.imageResource = R.mipmap.welcome_icon
                holder.record!!.imageResource = R.mipmap.pedestrian
            }
            "9"-> {
                holder.ivHeader!!.imageResource = R.mipmap.wifi_history
            }
            "5"-> {
                holder.ivHeader!!.imageResource = R.drawable.record_fingerprint
            }
            "4"-> {
                holder.ivHeader!!.imageResource = R.drawable.record_card
            }
            "3"-> {
                holder.ivHeader!!.imageResource = R.drawable.record_pin
            }
            else->{
                //显示图片
                Util.loadServiceRoundImg(holder.ivHeader!!,openLockHistory.avatar,R.mipmap.welcome_icon)
                //分享人姓名
                if (!Util.isEmpty(openLockHistory.adminname)) {
                    holder.admin!!.text = "@" + openLockHistory.adminname
                }
                // 6:进入，7:出门
                if (openLockHistory.open_type == "6") {
                    holder.record!!.imageResource = R.drawable.history_in
                }

                if (openLockHistory.open_type == "7") {
                    holder.record!!.imageResource = R.drawable.history_out
                }

                // For type 10, non-empty remarks replace the name, and a non-empty value field is
                // loaded as the header image over the avatar requested just above.
                if (openLockHistory.open_type == "10") {
                    if(!Util.isEmpty(openLockHistory.remarks)){
                        holder.tvName!!.text = openLockHistory.remarks
                    }
                    if(!Util.isEmpty(openLockHistory.value)){
                        Util.loadServiceRoundImg(holder.ivHeader!!,openLockHistory.value,R.mipmap.welcome_icon)
                    }
                }
            }
        }

        // 只有类型1、2、6、7、9的记录响应点击
        if (openLockHistory.open_type == "1" || openLockHistory.open_type == "2" ||
            openLockHistory.open_type == "6" || openLockHistory.open_type == "7" || openLockHistory.open_type == "9") {
            holder.main!!.setOnClickListener {
                listener.onClick(openLockHistory.manage_id,openLockHistory.lock_id)
            }
        }else{
            // Rows that are not clickable get an empty listener, so a reused holder does not keep
            // the handler of an earlier clickable record.
            holder.main!!.setOnClickListener { }
        }
        if(!Util.isEmpty(openLockHistory.create_time)){
            holder.tvTime!!.text = openLockHistory.create_time
        }else{
            holder.tvTime!!.text = ""
        }
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Clearing the Glide request keeps a load started for the old record from landing in the
        // reused view. The placeholder covers the old image until the next bind.
        Glide.with(context).clear(holder.ivHeader!!)
        holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }

    //Holder挂钩
    class MyHolder(view:View) :RecyclerView.ViewHolder(view){
        var ivHeader:ImageView? = view.findViewById(R.id.iv_header)
        var tvName:TextView? =view.findViewById(R.id.tv_name)
        var tvTime:TextView? =view.findViewById(R.id.tv_openTime)
        var record:ImageView? =view.findViewById(R.id.record)
        var admin:TextView? =view.findViewById(R.id.tv_admin)
        var main:RelativeLayout? = view.findViewById(R.id.rl_main)

    }

}
