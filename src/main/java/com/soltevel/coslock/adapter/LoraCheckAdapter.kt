/*
 * Renders GateBean entries as rows of a name, MAC text, an online indicator and a cover image,
 * plus a check icon, and keeps a single selection. checkPosition is the only shared state.
 * onBindViewHolder draws the filled icon for the row at that index. A tap on another row moves the
 * index, rebinds the old and new rows, and reports the chosen row's mac_id to the listener.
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
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.utils.Util

import org.jetbrains.anko.textColorResource

class LoraCheckAdapter(var context: Context, var deviceList: List<GateBean>) :
    RecyclerView.Adapter<LoraCheckAdapter.MyHolder>() {


    /**
     * Index of the selected row; -1 means nothing is selected, so every row starts with the
     * outline icon.
     */
    var checkPosition: Int = -1
    /**
     * lateinit: must be set before the first tap on an unselected row, because that tap calls it.
     */
    lateinit var itemClickListener: OnItemClickListener

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iv_img = view.findViewById<ImageView>(R.id.header)

        var root = view.findViewById<FrameLayout>(R.id.root)
        var tv_name = view.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress = view.findViewById<TextView>(R.id.tv_mac_adress)
        var iv_is_online = view.findViewById<ImageView>(R.id.iv_is_online)
        var is_check = view.findViewById<ImageView>(R.id.iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflate.inflate(R.layout.item_adapter_lora_check, parent, false))
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = deviceList[position]

        holder.tv_name.text = bean.note
        if (bean.isOnline==1){
            holder.iv_is_online.setImageResource(R.mipmap.device_on)
            holder.tv_name.textColorResource = R.color.text_color1_10
            holder.tv_mac_adress.textColorResource = R.color.text_color2_aa
        }else{
            holder.iv_is_online.setImageResource(R.mipmap.device_off)
            holder.tv_name.textColorResource = R.color.text_color_ca
            holder.tv_mac_adress.textColorResource = R.color.text_color_ca
        }
        holder.tv_mac_adress.text = bean.mac_id

        holder.is_check.setImageResource(if (checkPosition == position) R.drawable.check_circle_fill else R.drawable.check_circle)
        Util.loadServiceRoundImg(holder.iv_img, bean.cover, R.mipmap.icon_lora)

        holder.root.setOnClickListener {
            // Tapping the row that is already selected does nothing, so a tap can move the
            // selection but never clear it.
            if (position != checkPosition) {
                val lastPosition = checkPosition

                // Example: with row 2 selected, tapping row 5 sets checkPosition to 5 and rebinds
                // rows 5 and 2, so row 5 shows the filled icon and row 2 the outline.
                checkPosition = position
                notifyItemChanged(position)
                notifyItemChanged(lastPosition)
                itemClickListener.setOnItemClickListener(bean.mac_id)
            }
        }
    }

interface OnItemClickListener{
    fun setOnItemClickListener(loraAddress: String)
}

}
