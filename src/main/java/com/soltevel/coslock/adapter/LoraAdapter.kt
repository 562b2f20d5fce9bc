/*
 * Renders GateBean entries as rows showing a name, MAC text, an online indicator and a cover
 * image, and forwards row taps to an optional listener. onBindViewHolder styles each row from
 * isOnline and wires up the tap. The listener is set through setOnItemClickListener or the public
 * property.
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

class LoraAdapter(var context: Context, var deviceList: List<GateBean>) :
    RecyclerView.Adapter<LoraAdapter.MyHolder>() {

    /**
     * Nullable: while it is unset, taps are ignored rather than failing.
     */
    var onItemClickLisenter : OnItemClickLisenter? = null

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iv_img = view.findViewById<ImageView>(R.id.header)

        var root = view.findViewById<FrameLayout>(R.id.root)
        var tv_name = view.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress = view.findViewById<TextView>(R.id.tv_mac_adress)
        var iv_is_online = view.findViewById<ImageView>(R.id.iv_is_online)
    }
    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter){
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflate.inflate(R.layout.item_adapter_lora, parent, false))
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = deviceList[position]

        // note is shown as it is, with no fallback when it is empty.
        holder.tv_name.text = bean.note
        // Only exactly 1 counts as online; every other value, such as 0 or 2, gets the off icon
        // and the greyed colour on both texts.
        if (bean.isOnline==1){
            holder.iv_is_online.setImageResource(R.mipmap.device_on)
            holder.tv_name.textColorResource = R.color.back
            holder.tv_mac_adress.textColorResource = R.color.text_color2_aa
        }else{
            holder.iv_is_online.setImageResource(R.mipmap.device_off)
            holder.tv_name.textColorResource = R.color.text_color_ca
            holder.tv_mac_adress.textColorResource = R.color.text_color_ca
        }
        holder.tv_mac_adress.text = bean.mac_id
        Util.loadServiceRoundImg(holder.iv_img, bean.cover, R.mipmap.icon_lora)

        holder.root.setOnClickListener {
            if (onItemClickLisenter != null) {
                // Reports the whole row view and the position captured when this row was bound,
                // not a recomputed adapter position.
                onItemClickLisenter?.setOnItemClickLisenter(holder.itemView,position)
            }
        }
    }

/**
 * Declared inside LoraAdapter, so callers refer to it as LoraAdapter.OnItemClickLisenter.
 */
interface OnItemClickLisenter{
    fun setOnItemClickLisenter(view: View,position: Int)
}

}
