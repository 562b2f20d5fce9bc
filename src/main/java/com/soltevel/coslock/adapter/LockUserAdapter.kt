/*
 * Lists lock users in a RecyclerView. Each row shows the avatar, nickname and uid, plus a button
 * whose tap reports that user's mobile number. One layout serves every row, and onBindViewHolder
 * fills it from the LockUserBean at that position.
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
import com.soltevel.coslock.bean.LockUserBean
import com.soltevel.coslock.utils.Util

//将用户显示出来
class LockUserAdapter(var context:Context,var userList:List<LockUserBean>):RecyclerView.Adapter<LockUserAdapter.MyHolder>() {

    //代理
    lateinit var listener:MoveListener

    //转移提供
    interface MoveListener{
        fun onMove(mobile:String) //回调手机号码
    }

    //生成Holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        //获取Layout，生成View
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val inflate_view = inflate.inflate(R.layout.item_adapter_lock_user, parent, false)

        //初始化Holder
        return MyHolder(inflate_view)
    }

    //绑定数据
    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val bean = userList[position]

        //处理用户的信息
        //加载头像
        Util.loadServiceRoundImg(holder.header!!,bean.avatar,R.mipmap.welcome_icon)
        holder.name!!.text = bean.nickname
        holder.admin!!.text = bean.uid.toString()

        // Each bind installs a new lambda that captures this row's bean and replaces the one left
        // by the holder's previous item. A tap therefore always reports the mobile of the row
        // currently shown.
        holder.bt!!.setOnClickListener{
            listener.onMove(bean.mobile)
        }


    }

    //数量
    override fun getItemCount(): Int {
       return userList.size
    }

    class MyHolder(itemView:View) : RecyclerView.ViewHolder(itemView){

        var header: ImageView? = itemView.findViewById(R.id.header)
        var name: TextView?    = itemView.findViewById(R.id.tv_name)
        var admin: TextView?   = itemView.findViewById(R.id.tv_admin)
        var bt: TextView?      = itemView.findViewById(R.id.tv_bt)

    }




}
