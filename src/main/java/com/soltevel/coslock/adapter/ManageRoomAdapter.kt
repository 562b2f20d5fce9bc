/*
 * Lists Device rows with a name and a tick icon, and reports taps on the icon to a
 * CheckBoxListener, which the owner must assign before any tap. At bind time the icon follows the
 * item's isChecked string. A tap swaps the icon at once and passes the lock_id and row position to
 * the listener.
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

class ManageRoomAdapter(var context: Context, var list: List<Device>)
    : RecyclerView.Adapter<ManageRoomAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_staff_room,parent,false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val l = list[position]
        // A non-empty note is shown; otherwise the bluetooth field is used as the name.
        holder.name!!.text = if (Util.isEmpty(l.note)) l.bluetooth else l.note
         // Only "1" and "" set the icon; any other value leaves whatever icon the reused holder
         // last showed.
         if (l.isChecked.equals("1")) {
            holder.cb!!.setImageResource(R.drawable.check_circle_fill)
        } else if (l.isChecked.equals("")) {
            holder.cb!!.setImageResource(R.drawable.check_circle)
        }
        holder.cb!!.setOnClickListener {
            // An empty isChecked calls onCheck; any other value, including "1", calls onClose. The
            // item's isChecked is not changed here, only the icon.
            if (l.isChecked.equals("")) {
                listener.onCheck(l.lock_id,position)
                holder.cb!!.setImageResource(R.drawable.check_circle_fill)
            } else {
                listener.onClose(l.lock_id,position)
                holder.cb!!.setImageResource(R.drawable.check_circle)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(itemView:View): RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.tv_name);
        var cb = itemView.findViewById<ImageView>(R.id.iv_cb)
    }

    interface CheckBoxListener{
        fun onCheck(id:Int,position:Int)
        fun onClose(id:Int,position:Int)
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which would
     * happen on the first tap.
     */
    lateinit var listener:CheckBoxListener
}
