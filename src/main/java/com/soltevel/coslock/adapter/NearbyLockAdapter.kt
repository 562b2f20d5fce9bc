/*
 * Lists DeviceInfo2 devices as item_adapter_nearbylock rows showing a name, an image, a MAC id, a
 * signal icon and an optional signal text. onBindViewHolder styles each row by whether its signal
 * is empty and by the adapter-wide type. Taps on the image are forwarded to listener. Because
 * listener is lateinit, it must be assigned before any image is tapped.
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
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.utils.Util
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource

class NearbyLockAdapter(var context: Context, var deviceList: List<DeviceInfo2>, var type :Int) : RecyclerView.Adapter<NearbyLockAdapter.MyHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_nearbylock, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = deviceList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = deviceList[position]
        // The note is preferred as the display name; the bluetooth value is used when the note is
        // empty.
        holder.tv_name!!.text = if (Util.isEmpty(bean.note)) bean.bluetooth else bean.note
        if(type == 1) {
            holder.signal!!.imageResource = R.mipmap.signal

        }
        holder.iv_img!!.setOnClickListener {
            listener.onClick(bean)
        }

        // An empty signal hides both the signal text and the icon and greys the name with
        // text_color_ca. Otherwise the icon shows, the name uses text_color1_10, and the text
        // shows the signal value only when type is not 1.
        if (Util.isEmpty(bean.signal)) {
            holder.tv_bettreyPercent!!.visibility = View.GONE
            holder.signal!!.visibility = View.INVISIBLE
            holder.tv_name!!.textColorResource = R.color.text_color_ca

        }else{
            if(type == 1){
            holder.tv_bettreyPercent!!.visibility = View.GONE
        }else {
                holder.tv_bettreyPercent!!.visibility = View.VISIBLE
                holder.tv_bettreyPercent!!.text = bean.signal
            }
            holder.signal!!.visibility = View.VISIBLE
            holder.tv_name!!.textColorResource = R.color.text_color1_10

        }


        Util.loadServiceRoundImg(holder.iv_img!!, bean.img, R.mipmap.welcome_icon)


        holder.tv_mac_adress!!.text = bean.mac_id

    }

    /**
     * Returns 1 for a device with an empty signal and 0 otherwise; onCreateViewHolder ignores
     * viewType, so both kinds get the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (Util.isEmpty(deviceList[position].signal)){
            return 1
        }
        return 0
    }

    lateinit var listener: NearbyLockAdapter.OnClickListener

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iv_img: ImageView? = view.findViewById<ImageView>(R.id.header)
        var tv_name: TextView? = view.findViewById<TextView>(R.id.tv_name)
        var tv_mac_adress: TextView? = view.findViewById<TextView>(R.id.tv_mac_adress)
        var tv_bettreyPercent: TextView? = view.findViewById<TextView>(R.id.tv_bettreyPercent)
        var signal: ImageView? = view.findViewById<ImageView>(R.id.iv_battetyL)


    }

    interface OnClickListener {
        fun onClick(bean: DeviceInfo2)
    }
}
