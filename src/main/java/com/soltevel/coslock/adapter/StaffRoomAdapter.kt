/*
 * Lists devices, each with a display name and a check icon, so the user can toggle devices on and
 * off. Tapping the icon calls onCheck or onClose with the device's lock_id and row position, and
 * swaps the icon right away without waiting for a rebind. The listener is lateinit and is not
 * checked here, so it must be assigned before any icon can be tapped.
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
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.utils.Util

class StaffRoomAdapter(
    var context: Context, var list: MutableList<Device>
) : RecyclerView.Adapter<StaffRoomAdapter.MyHolder>() {
    lateinit var listener: CheckBoxListener

    public interface CheckBoxListener {
        fun onCheck(id: Int, position: Int)
        fun onClose(id: Int, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_staff_room, parent, false)
        return MyHolder(view)

    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list.get(position)
        // When Util.isEmpty reports the note as empty, the bluetooth field is shown instead, so
        // unnamed devices still have a label.
        holder.name!!.text = if (Util.isEmpty(bean.note)) bean.bluetooth else bean.note
        val isCheck = bean.isChecked
        // Only the strings "1" and "0" set an icon, so any other value leaves whatever image the
        // layout or the recycled row last showed.
        if (isCheck == "1") {
            holder.cb!!.setImageResource(R.drawable.check_circle_fill)
        } else if (isCheck == "0") {
            holder.cb!!.setImageResource(R.drawable.check_circle)
        }
        holder.cb!!.setOnClickListener {
            // The choice is made from bean.isChecked when the tap happens; "0" leads to onCheck,
            // and every other value, including "1", leads to onClose.
            if (bean.isChecked == "0") {
                // position is the one captured when the row was bound.
                listener.onCheck(bean.lock_id, position)
                holder.cb!!.setImageResource(R.drawable.check_circle_fill)
            } else {
                listener.onClose(bean.lock_id, position)
                holder.cb!!.setImageResource(R.drawable.check_circle)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var cb: ImageView? = itemView.findViewById(R.id.iv_cb)
    }

}
