/*
 * Lists Wi-Fi scan results by SSID and flags results on the 5 GHz band with an icon. is5GHz
 * classifies a result by its frequency in MHz. The same check runs at bind time for the icon and
 * again on click, when listener receives the SSID and the band flag.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R

class SsidAdapter(var context: Context, var list: List<ScanResult>) : RecyclerView.Adapter<SsidAdapter.MyHolder>() {

    /**
     * Must be assigned before any row is clicked.
     */
    lateinit var listener: SsidListener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SsidAdapter.MyHolder {
        return MyHolder((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_ssid, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: SsidAdapter.MyHolder, position: Int) {
        val result = list[position]
        holder.ssid!!.text = result.SSID

        val is_5 = is5GHz(result.frequency)
        holder.icon!!.visibility = if (is_5) View.VISIBLE else View.INVISIBLE

        holder.bg!!.setOnClickListener {
            listener.onTouch(result.SSID, is5GHz(result.frequency))
        }
    }

    /**
     * Accepts 4901 through 5899 MHz because until excludes 5900. Channel 36 at 5180 gives true,
     * and channel 6 at 2437 gives false.
     */
    fun is5GHz(freq: Int): Boolean {
        return freq in 4901 until 5900
    }

    interface SsidListener {
        fun onTouch(ssid: String, is5:Boolean)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ssid: TextView? = view.findViewById(R.id.tv_ssid)
        var icon: TextView? = view.findViewById(R.id.tv_icon)
        var bg: FrameLayout? = view.findViewById(R.id.fl_bg)
    }

}
