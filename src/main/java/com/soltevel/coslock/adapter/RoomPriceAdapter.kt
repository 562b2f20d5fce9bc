/*
 * Lists rooms with a label and a price template name, and reports the lock and template ids of a
 * tapped room. Each RoomInfoBean maps to one row. The label prefers note and falls back to
 * bluetooth, and the price text falls back to a fixed string when templateName is empty. The
 * caller supplies listener, which receives ids instead of a row position.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.json.RoomInfoBean
import com.soltevel.coslock.utils.Util
import java.text.DecimalFormat

class RoomPriceAdapter(var context: Context, var priceList: List<RoomInfoBean>) : RecyclerView.Adapter<RoomPriceAdapter.MyHolder>() {
    /**
     * Has to be set before any row is tapped, otherwise the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: ItemClickListener
    val df = DecimalFormat("0.00")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_room_price, parent, false))
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = priceList[position]
        // A room whose note is "Room 1" shows that text, and a room with an empty note shows its
        // bluetooth value instead.
        if (!Util.isEmpty(bean.note)) {
            holder.name!!.text = bean.note
        } else {
            holder.name!!.text = bean.bluetooth
        }
        // The price view is set only when templateName is non-empty. Otherwise it shows 未设置, as in
        // the layout.
        if (!Util.isEmpty(bean.templateName)) {

            holder.price!!.text = bean.templateName
        } else {
            holder.price!!.text = "未设置"
        }
        holder.root!!.setOnClickListener {
            listener.onClick(bean.lock_id, bean.price_template_id)
        }
    }

    override fun getItemCount(): Int {
        return priceList.size
    }

    interface ItemClickListener {
        fun onClick(id: Int, templateId: Int)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: FrameLayout? = itemView.findViewById(R.id.fl_root)
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var price: TextView? = itemView.findViewById(R.id.price)
    }
}
