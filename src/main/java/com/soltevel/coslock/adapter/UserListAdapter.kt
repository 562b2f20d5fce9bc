/*
 * Lists contacts as RecyclerView rows with uid, nickname and a round avatar, and passes the uid of
 * a tapped row to listener. All rows share one layout. onViewRecycled cancels the avatar load and
 * resets the image, so a reused row shows the placeholder rather than the previous contact's
 * picture while the new one loads.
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
import com.soltevel.coslock.bean.ContactBean
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

class UserListAdapter : RecyclerView.Adapter<UserListAdapter.MyHolder> {
    var context: Context
    var list: List<ContactBean>

    /**
     * This is lateinit, so reading it before assignment throws; it must be set before any row is
     * tapped.
     */
    lateinit var listener: UserLstener

    constructor(list: List<ContactBean>, context: Context) {
        this.list = list
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View = inflater.inflate(R.layout.item_user_list, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var bean: ContactBean = list[position]
        // uid is an Int, so it is turned into a String first. Passing an Int to setText would be
        // read as a string resource id.
        holder.id!!.text = bean.uid.toString()
        holder.nick!!.text =
            if (Util.isEmpty(bean.nickname)) context.getString(R.string.no_id_user) else bean.nickname
        holder.main!!.setOnClickListener {
            // The handler captures this row's bean, so each rebind of a recycled holder reports
            // the new row's uid.
            listener.onClick(bean.uid)
        }
        Util.loadServiceRoundImg(holder.avatar!!, bean.avatar, R.mipmap.welcome_icon)
    }

    // Cancel pending image loads and show the placeholder again
    override fun onViewRecycled(holder: MyHolder) {
        Glide.with(context).clear(holder.avatar!!)
        holder.avatar!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }

    class MyHolder : RecyclerView.ViewHolder {
        /**
         * These are nullable findViewById results. onBindViewHolder and onViewRecycled use them
         * with !!, so item_user_list must contain all four ids.
         */
        var avatar: ImageView?
        var nick: TextView?
        var id: TextView?
        var main: FrameLayout?

        constructor(view: View) : super(view) {
            avatar = view.findViewById(R.id.iv_heard)
            nick = view.findViewById(R.id.tv_nick)
            id = view.findViewById(R.id.tv_user_id)
            main = view.findViewById(R.id.fl_main)
        }
    }

    interface UserLstener {
        fun onClick(id: Int)
    }
}
