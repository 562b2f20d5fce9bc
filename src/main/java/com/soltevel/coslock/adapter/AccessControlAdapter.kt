/*
 * Shows a list of Device entries as tappable name chips and reports each tap to a
 * CheckBoxListener. onBindViewHolder styles each chip from the item's isChecked string and wires a
 * click handler that both calls the listener and restyles the chip at once. The adapter never
 * writes isChecked itself, and the listener field must be assigned before the first tap.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.utils.Util
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

class AccessControlAdapter(
    var context: Context,
    var list: MutableList<Device>
) :
    RecyclerView.Adapter<AccessControlAdapter.MyHolder>() {


    /**
     * Declared lateinit, so a tap before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: CheckBoxListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessControlAdapter.MyHolder {
        val view: View =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_adapter_access_control,
                parent,
                false
            )
        return MyHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = list[position]
        // Falls back to the bluetooth value whenever Util.isEmpty reports the note as empty.
        holder.name.text = if (Util.isEmpty(item.note)) item.bluetooth else item.note
        if (item.isChecked == "1") {
            holder.name.backgroundResource = R.drawable.shape_corner4_main
            holder.name.textColorResource = R.color.white
        } else if (item.isChecked == "0") {
            holder.name.backgroundResource = R.drawable.shape_corner4_g_cc_stroke_tra
            holder.name.textColor = Color.parseColor("#CCCCCC")
        }

        // The branch is picked from isChecked at tap time, and position is the index captured at
        // bind time. Since isChecked is not changed here, repeated taps keep calling the same
        // listener method unless the listener updates the item.
        holder.name.setOnClickListener {

            if (item.isChecked == "0") {
                listener.onCheck(item.lock_id, position)
                holder.name.backgroundResource = R.drawable.shape_corner4_main
                holder.name.textColorResource = R.color.white
            } else {
                listener.onClose(item.lock_id, position)
                holder.name.backgroundResource = R.drawable.shape_corner4_g_cc_stroke_tra
                holder.name.textColor = Color.parseColor("#CCCCCC")
            }

        }

    }

    /**
     * onCheck is sent for an item whose isChecked is "0", and onClose for any other value.
     */
    interface CheckBoxListener {
        fun onCheck(id: Int, position: Int)
        fun onClose(id: Int, position: Int)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.tv_name)


    }
}
