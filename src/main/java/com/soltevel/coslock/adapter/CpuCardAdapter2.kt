/*
 * Binds MainCardBean entries to item_adapter_manager_card rows, showing the shared account avatar,
 * the card's note as its name, and its end time. Unlike CpuCardAdapter it shows no card number or
 * lock count, and its image view has the id header.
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
import com.soltevel.coslock.bean.MainCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util

class CpuCardAdapter2(var context: Context, var list: MutableList<MainCardBean>) :
    RecyclerView.Adapter<CpuCardAdapter2.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_manager_card, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        // Every row gets the same avatar, fetched from UserPreference on each bind; the !! throws
        // if it comes back null.
        val imgUrl = UserPreference.getString(UserPreference.AVATAR, "")
        Util.loadServiceRoundImg(holder.header!!, imgUrl!!, R.mipmap.welcome_icon)
        holder.name!!.text = bean.note
        // Only end_time is formatted here; no start of the period is shown.
        holder.time!!.text = Util.Integer2String(bean.end_time, 9)
    }


    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var header: ImageView? = view.findViewById(R.id.header)
        var name: TextView? = view.findViewById(R.id.tv_name)
        var time: TextView? = view.findViewById(R.id.tv_data)
    }
}
