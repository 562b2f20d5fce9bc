/*
 * Lists Bluetooth scan results as lock rows, colouring each row's icon background by the device
 * type that MarvelUtils.getDevice derives from the raw scan record, name and mac_id. Text colours
 * are chosen from byte 8 of the scan record, and the row shows name, mac_id and RSSI. Taps go to
 * the optional OnItemClickLisenter with the bound position.
 */
package com.soltevel.coslock.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.ScanAllBleDeviceBean
import com.soltevel.coslock.utils.MarvelUtils
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class AddLockAdapter(
    var context: Context,
    var deviceList: MutableList<ScanAllBleDeviceBean>
) :
    RecyclerView.Adapter<AddLockAdapter.MyHolder>() {

    /**
     * Null until setOnItemClickListener runs, and taps do nothing until then.
     */
    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddLockAdapter.MyHolder {
        val view: View =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_adapter_addlock,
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
        // The method indexes this record up to position 15, so a record shorter than 16 bytes
        // throws ArrayIndexOutOfBoundsException during binding.
        val scanRecord = bean.ble!!.scanRecord
        val b = scanRecord[7]
        holder.tv_bettreyPercent.text = "" + bean.ble!!.rssi

        // A new MarvelUtils is built on every bind, and mac_id must be non-null or the !! throws.
        val device = MarvelUtils().getDevice(bean.ble!!.scanRecord, bean.ble!!.name, bean.mac_id!!)
        // A null result gets the same blue background as any deviceBigType other than "2" (pink)
        // or "5" (green). For example, type "3" gives blue.
        if (device == null) {
            holder.iv_img.backgroundResource = R.drawable.shape_corner12_blue_gra
        } else {
            holder.iv_img.backgroundResource =
                when (device.deviceBigType) {
                    "2" -> R.drawable.shape_corner12_pink_gra
                    "5" -> R.drawable.shape_corner12_green_gra
                    else -> R.drawable.shape_corner12_blue_gra
                }

        }
        // A value of 1 at index 8 gives both lines the same text_color4_dd colour, and any other
        // value uses separate name and address colours. Both branches set both views, so recycled
        // rows never keep an earlier row's colours.
        if (scanRecord[8] == 1.toByte()) {

            holder.tv_name.textColorResource = R.color.text_color4_dd
            holder.tv_mac_adress.textColorResource = R.color.text_color4_dd

        } else {

            holder.tv_name.textColorResource = R.color.text_color1_10
            holder.tv_mac_adress.textColorResource = R.color.text_color2_aa

        }


        val dataUse = scanRecord[15]

        holder.tv_name.text = bean.ble!!.name
        holder.tv_mac_adress.text = bean.mac_id

        // Sends the bind-time position and the row's itemView to the listener, if one is set.
        holder.root.setOnClickListener {
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)

        }


    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var root = itemView.findViewById<FrameLayout>(R.id.fl_item)
        var tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress = itemView.findViewById<TextView>(R.id.tv_mac_adress)
        var iv_img = itemView.findViewById<ImageView>(R.id.iv_img)
        var tv_bettreyPercent = itemView.findViewById<TextView>(R.id.tv_bettreyPercent)
    }

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }
}
