/*
 * Lists CpuCardBean entries in item_adapter_cpu rows, each showing a name built from nickname and
 * card number, a lock count and a formatted time. Every row shows the same avatar, the one stored
 * under UserPreference.AVATAR, not a per-card image.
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
import com.soltevel.coslock.bean.CpuCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util

class CpuCardAdapter(var context: Context, var list: MutableList<CpuCardBean>) :
    RecyclerView.Adapter<CpuCardAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_cpu, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
          return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        // Read again on every bind; the !! on the next line throws if getString returns null.
        val imgUrl=UserPreference.getString(UserPreference.AVATAR,"")
        Util.loadServiceRoundImg(holder.header!!, imgUrl!!, R.mipmap.welcome_icon)
        // Example: nickname "Tom" and card_num "A1" give "Tom-A1", while an empty nickname gives
        // just "A1".
        if(Util.isEmpty(bean.nickname)){
            holder.name!!.text=bean.card_num
        }else{
            holder.name!!.text=bean.nickname+"-"+bean.card_num
        }
        // The count comes first, then a space and the localized locks word, e.g. "3 " followed by
        // that string.
        holder.locks!!.text="${bean.lock_num} ${context.getString(R.string.locks)}"
        holder.time!!.text=Util.Integer2String(bean.time,9)
    }


    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var header: ImageView? = view.findViewById(R.id.iv_head)
        var name: TextView? = view.findViewById(R.id.tv_name)
        var locks: TextView? = view.findViewById(R.id.tv_lock_number)
        var time: TextView? = view.findViewById(R.id.tv_time)
    }
}
