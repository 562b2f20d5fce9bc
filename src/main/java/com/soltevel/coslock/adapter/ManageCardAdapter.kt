/*
 * Shows a list of ManageCardBean rows in a RecyclerView, each inflated from item_adapter_password.
 * Every row shows the same avatar and nickname read from UserPreference. Only the end_time and num
 * text comes from the row's own item. When a row is recycled, its image load is cancelled so the
 * reused row starts from the placeholder.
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
import com.soltevel.coslock.bean.json.ManageCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

class ManageCardAdapter(var context: Context, var cardList: List<ManageCardBean>)
    : RecyclerView.Adapter<ManageCardAdapter.MyHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_password,parent,false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = cardList.get(position)
        // The AVATAR preference, not anything in the item, supplies the image source, so all rows
        // show the same picture; getString is given an empty string as its default.
        val userid = UserPreference.getString(UserPreference.AVATAR, "")
        Util.loadServiceRoundImg(
            holder.head!!,
            userid!!,
            R.mipmap.welcome_icon
        )
        holder.note!!.text = UserPreference.getString(UserPreference.NICKNAME, "");
        holder.name!!.text = item.end_time+"前有效"

        // num is converted with toString, so a count of 3 shows as "3" followed by the suffix.
        holder.time!!.text = item.num.toString()+"权限"
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Clearing the Glide request first stops a late load from landing in a view that is now
        // bound to another row; the placeholder is then set so no old avatar remains visible.
        Glide.with(context).clear(holder.head!!)
        holder.head!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }
    override fun getItemCount(): Int {
        return cardList.size
    }

    class MyHolder(itemView: View) :RecyclerView.ViewHolder(itemView){
        var head = itemView.findViewById<ImageView>(R.id.iv_head)
        var note = itemView.findViewById<TextView>(R.id.tv_note)
        var name = itemView.findViewById<TextView>(R.id.tv_name)
        var time = itemView.findViewById<TextView>(R.id.tv_time)
    }
}
