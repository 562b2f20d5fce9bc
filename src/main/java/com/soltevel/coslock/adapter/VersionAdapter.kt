/*
 * Lists lock versions as RecyclerView rows showing name, features and the part of updated_at
 * before its first space, and hands a row's url to listener when its upgrade icon is tapped. A
 * value with no space is shown whole, and an empty one gives an empty label, because split always
 * returns at least one element. One layout serves every row, and listener is lateinit, so it must
 * be assigned before any tap.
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
import com.soltevel.coslock.bean.LockVersionBean

class VersionAdapter : RecyclerView.Adapter<VersionAdapter.MyHolder> {

    var context: Context
    var list: List<LockVersionBean>

    lateinit var listener: VersionUpgradeListener

    constructor(context: Context, list: List<LockVersionBean>) {
        this.context = context
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View = inflater.inflate(R.layout.adapter_item_version, parent, false)
        return MyHolder(view)
    }


    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var bean: LockVersionBean = list[position]
        holder.name!!.text = "版本名称：" + bean.version_name
        holder.note!!.text = "版本特性：" + bean.features
        // Show only the date part of the update time
        holder.time!!.text = bean.updated_at.split(" ")[0]
        // The handler captures this bean's url, so each rebind of a recycled holder replaces it
        // with one for the new row.
        holder.upgrade!!.setOnClickListener {
            listener.onUpgrade(bean.url)
        }
    }


    class MyHolder : RecyclerView.ViewHolder {
        /**
         * These are nullable findViewById results used with !! in onBindViewHolder, so
         * adapter_item_version must define all four ids.
         */
        var name: TextView?
        var note: TextView?
        var time: TextView?
        var upgrade: ImageView?

        constructor(view: View) : super(view) {
            name = view.findViewById(R.id.tv_name)
            note = view.findViewById(R.id.tv_note)
            time = view.findViewById(R.id.tv_time)
            upgrade = view.findViewById(R.id.iv_upgrade)
        }
    }


    /**
     * Receives the url of the version whose upgrade icon was tapped.
     */
    interface VersionUpgradeListener {
        fun onUpgrade(url: String)
    }
}
