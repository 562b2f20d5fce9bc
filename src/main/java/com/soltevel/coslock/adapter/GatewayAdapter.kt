/*
 * Shows a list of GateBean gateways in a RecyclerView, one row per item. onCreateViewHolder
 * inflates the row and MyHolder looks up its views once; onBindViewHolder then fills them from the
 * bean at that position. The row's name, icon and text colours depend on the bean's note,
 * bluetooth name and isOnline value. Row taps are passed on through the optional
 * OnItemClickLisenter set by setOnItemClickListener.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.utils.Util

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource

class GatewayAdapter(var context: Context, var deviceList: List<GateBean>) : RecyclerView.Adapter<GatewayAdapter.MyHolder>() {
    /**
     * Null until setOnItemClickListener is called; taps before then are dropped by the safe call
     * in onBindViewHolder.
     */
    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's layout params are built for it.
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_gateway, parent, false)
        return MyHolder(view)
    }


    override fun getItemCount(): Int = deviceList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var device = deviceList.get(position)
        // When Util.isEmpty reports the note empty, the row shows the bluetooth name instead.
        holder.tv_name.text = if (Util.isEmpty(device.note)) device.bluetooth else device.note
        // INVISIBLE rather than GONE keeps the mark's space, so names line up whether or not the
        // bluetooth name starts with WGT.
        holder.mark.visibility = if (device.bluetooth.startsWith("WGT")) View.VISIBLE else View.INVISIBLE
        // Set on every bind because recycled holders may still carry state from an earlier row.
        holder.ll_online.visibility = View.INVISIBLE
        holder.iv_offline.visibility = View.VISIBLE
        // Only isOnline equal to 1 counts as online; any other value, such as 0, gets device_off
        // and the text_color_ca colour on both texts.
        if (device.isOnline == 1) {
            holder.iv_offline.imageResource = R.mipmap.device_on
            holder.tv_name.textColorResource = R.color.text_color1_10
            holder.tv_mac_adress.textColorResource = R.color.text_color2_aa
        } else {
            holder.iv_offline.imageResource = R.mipmap.device_off
            holder.tv_name.textColorResource = R.color.text_color_ca
            holder.tv_mac_adress.textColorResource = R.color.text_color_ca
        }
        holder.tv_mac_adress.text = device.mac_id
        Util.loadServiceRoundImg(holder.iv_img, device.cover, R.mipmap.welcome_icon)
        // Each bind replaces the click listener, so a recycled row reports the position it was
        // last bound to.
        holder.root.setOnClickListener {
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)
        }
    }


    /**
     * Looks up the row's views once at creation so binding does not repeat findViewById.
     */
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iv_img = view.findViewById<ImageView>(R.id.header)
        var root = view.findViewById<FrameLayout>(R.id.rootView)
        var tv_name = view.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress = view.findViewById<TextView>(R.id.tv_mac_adress)
        var tv_bettreyPercent = view.findViewById<TextView>(R.id.tv_bettreyPercent)
        var iv_offline = view.findViewById<ImageView>(R.id.iv_off)
        var ll_online = view.findViewById<LinearLayout>(R.id.ll_on)
        var mark = view.findViewById<TextView>(R.id.tv_mark)
    }

    /**
     * Row tap callback; receives the row view and its adapter position.
     */
    public interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }
}
