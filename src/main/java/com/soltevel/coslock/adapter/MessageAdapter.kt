/*
 * Shows MessageBean entries in a RecyclerView, one adapter_item_message row each with sender name,
 * content, a time-and-source line and a round avatar. MyHolder looks up the four views once.
 * onBindViewHolder fills them from the entry at the given position. onViewRecycled cancels the
 * avatar's Glide load when a row leaves use.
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
import com.soltevel.coslock.bean.MessageBean
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

class MessageAdapter(var context: Context, var list: List<MessageBean>) : RecyclerView.Adapter<MessageAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.adapter_item_message, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val info = list[position]
        // Senders with an empty nickname are labelled with the no_id_user string instead.
        holder.name!!.text = if (Util.isEmpty(info.nickname)) context.getString(R.string.no_id_user) else info.nickname
        holder.context!!.text = info.content
        holder.time!!.text = info.create_time

        // The time line reads create_time, two spaces, the from2 string, then the note, or the
        // bluetooth value when the note is empty; this replaces the plain time set just above.
        if (Util.isEmpty(info.note))
            holder.time!!.text = info.create_time + "  " + context.getString(R.string.from2) + info.bluetooth
        else
            holder.time!!.text = info.create_time + "  " + context.getString(R.string.from2) + info.note

        Util.loadServiceRoundImg(holder.avatar!!, info.avatar, R.mipmap.welcome_icon)

    }

    override fun onViewRecycled(holder: MyHolder) {
        super.onViewRecycled(holder)
        // Clearing the ImageView stops a pending Glide load from landing in a row that is reused
        // for another message.
        Glide.with(context).clear(holder.avatar!!)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView? = view.findViewById(R.id.tv_name)
        var context: TextView? = view.findViewById(R.id.tv_content)
        var time: TextView? = view.findViewById(R.id.tv_time)
        var avatar: ImageView? = view.findViewById(R.id.iv_avatar)


    }


}
