/*
 * Renders Device entries as rows with a label and a check icon, and reports row taps to a
 * listener. MyHolder caches the row views, and onBindViewHolder fills them and attaches the tap
 * handler. The adapter keeps no selection of its own: it reads each Device's isChecked string, so
 * the caller must change the list and notify the adapter for the icons to update.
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
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.utils.Util

class LocksAdapter(var context:Context, var list:List<Device>): RecyclerView.Adapter<LocksAdapter.MyHolder>(){
    /**
     * lateinit: must be assigned before any row is tapped, or the tap throws.
     */
    lateinit var listener: CheckBoxListener
    class MyHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var name = itemView.findViewById<TextView>(R.id.tv_name)
        var cb = itemView.findViewById<ImageView>(R.id.iv_cb)
        var bg = itemView.findViewById<FrameLayout>(R.id.fl_bg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):MyHolder  {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(
            inflate.inflate(
                R.layout.item_adapter_staff_room,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val lock = list.get(position);
        holder.name.setText(if (Util.isEmpty(lock.note)) lock.bluetooth else lock.note )

        val checked = lock.isChecked
        // Only "1" or "0" sets the icon; any other value keeps whatever image the recycled holder
        // showed last.
        if ("1".equals(checked)){
            holder.cb.setImageResource(R.drawable.check_circle_fill)
        }else if ("0".equals(checked)){
            holder.cb.setImageResource(R.drawable.check_circle)
        }

        holder.bg.setOnClickListener{
            // Read at tap time: "0" calls onCheck, and anything else calls onClose, with the
            // position captured at bind.
            if ("0".equals((lock.isChecked))){
                listener.onCheck(lock.mac_id,position)
            }else{
                listener.onClose(lock.mac_id,position)
            }

        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface CheckBoxListener{
        fun onCheck(mac:String,position:Int)
        fun onClose(mac:String,position:Int)

    }
}
