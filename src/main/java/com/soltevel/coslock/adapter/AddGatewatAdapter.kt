/*
 * Lists Bluetooth scan results as gateway rows, each showing the device name, mac_id and signal
 * strength, with a mark on names that begin with "WGT". Row taps are forwarded through the
 * optional OnItemClickLisenter together with the bound position.
 */
package com.soltevel.coslock.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.ScanAllBleDeviceBean

class AddGatewatAdapter(
    var context: Context,
    var deviceList: MutableList<ScanAllBleDeviceBean>
) :
    RecyclerView.Adapter<AddGatewatAdapter.MyHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored while it is null
     * because the click handler uses a safe call.
     */
    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddGatewatAdapter.MyHolder {
        val view: View =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_adapter_gateway,
                parent,
                false
            )
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val bean: ScanAllBleDeviceBean = deviceList[position]

        // The RSSI integer is shown in the view named for battery percent. The !! assertions
        // require ble, and ble.name below, to be non-null, or binding throws NullPointerException.
        holder.tv_bettreyPercent.text = "" + bean.ble!!.rssi
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift
        // whether or not the name starts with "WGT".
        holder.mark.visibility=if(bean.ble!!.name!!.startsWith("WGT")){View.VISIBLE}else{View.INVISIBLE}
        holder.tv_name.text = bean.ble!!.name
        holder.tv_mac_adress.text = bean.mac_id

        // Passes the bind-time position together with the row's itemView, not the FrameLayout that
        // was actually clicked.
        holder.root.setOnClickListener {
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)

        }

    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var root = itemView.findViewById<FrameLayout>(R.id.fl_item)
        var tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress = itemView.findViewById<TextView>(R.id.tv_mac_adress)
        var tv_bettreyPercent =
            itemView.findViewById<TextView>(R.id.tv_bettreyPercent)
        var mark = itemView.findViewById<TextView>(R.id.tv_mark)




    }

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }
}
