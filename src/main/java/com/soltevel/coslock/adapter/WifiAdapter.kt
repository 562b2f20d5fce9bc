/*
 * Shows a list of WifiJson entries in a RecyclerView, one inflated item_adapter_wifi row each,
 * with the name and password behind localized labels. Taps on a row's background go to the
 * WifiListener, which the owner must assign before any row can be clicked.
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
import com.soltevel.coslock.bean.json.WifiJson

class WifiAdapter(var context: Context, var list: List<WifiJson>) : RecyclerView.Adapter<WifiAdapter.MyHolder>() {

    /**
     * lateinit: a tap before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var listener: WifiListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = inflater.inflate(R.layout.item_adapter_wifi, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var wifiJson = list[position]
        holder.name!!.text = context.getString(R.string.wifi_name1) + " ： " + wifiJson.name
        holder.pwd!!.text = context.getString(R.string.wifi_pwd1) + " ： " + wifiJson.password
        // The listener is set again on every bind, so a recycled row reports the item it was last
        // bound to.
        holder.bg!!.setOnClickListener {
            listener.onClick(wifiJson)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView? = view.findViewById(R.id.tv_name)
        var pwd: TextView? = view.findViewById(R.id.tv_pwd)
        var bg: FrameLayout? = view.findViewById(R.id.fl_bg)
    }

    interface WifiListener {
        fun onClick(wifi: WifiJson)
    }
}
