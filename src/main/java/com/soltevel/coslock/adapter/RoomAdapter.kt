/*
 * Renders rooms as tiles whose label, status text and background come from a RoomInfoBean. A tile
 * is styled as occupied whenever passengerNum is positive, whatever room_status holds; otherwise
 * room_status picks one of four looks. Tapping a tile passes six of the bean's fields to the
 * RoomChooseListener, which is lateinit and so has to be assigned before the first tap.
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
import com.soltevel.coslock.bean.RoomInfoBean
import com.soltevel.coslock.utils.Util

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class RoomAdapter(var context: Context, var roomList: List<RoomInfoBean>) : RecyclerView.Adapter<RoomAdapter.MyHolder>() {
    lateinit var listener: RoomChooseListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_adapter_room, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var roomInfoBean = roomList[position]
        // A room with no note is labelled by its bluetooth value instead.
        if (Util.isEmpty(roomInfoBean.note)){
            holder.name.text = roomInfoBean.bluetooth
        }else{
            holder.name.text = roomInfoBean.note
        }
        // Occupancy takes precedence over status: for example, passengerNum 2 with room_status 1
        // shows "2" followed by the prople_in text on the red background, not the clean_room
        // label.
        if (roomInfoBean.passengerNum > 0) {
            holder.name.textColorResource = R.color.white
            holder.status.text = roomInfoBean.passengerNum.toString() + context.getString(R.string.prople_in)
            holder.root.backgroundResource = R.drawable.shape_corner6_red2
        } else {
            // Statuses 1 and 3 use black text on the blue gradient, and 2 and 4 use white text on
            // red; a value outside 1 to 4 changes none of the three views, so they keep what the
            // holder last displayed.
            when (roomInfoBean.room_status) {
                1 -> {//空闲
                    holder.name.textColorResource = R.color.black
                    holder.status.text = context.getString(R.string.clean_room)
                    holder.root.backgroundResource = R.drawable.shape_corner6_blue2_gra
                }
                2 -> {
                    holder.name.textColorResource = R.color.white
                    holder.status.text = context.getString(R.string.oredered_room)
                    holder.root.backgroundResource = R.drawable.shape_corner6_red2

                }
                3 -> {
                    holder.name.textColorResource = R.color.black
                    holder.status.text = context.getString(R.string.repair_room)
                    holder.root.backgroundResource = R.drawable.shape_corner6_blue2_gra
                }
                4 -> {
                    holder.name.textColorResource = R.color.white
                    holder.status.text = context.getString(R.string.dirty_room)
                    holder.root.backgroundResource = R.drawable.shape_corner6_red2
                }
            }
        }
        // The listener receives manage_uid, lock_id, mac_id, manage_id, bluetooth and note from
        // the bean captured at bind time.
        holder.root.setOnClickListener { _ ->
            listener.onChoose(roomInfoBean.manage_uid, roomInfoBean.lock_id, roomInfoBean.mac_id, roomInfoBean.manage_id,roomInfoBean.bluetooth,roomInfoBean.note)
        }
    }

    override fun getItemCount() = roomList.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.tv_name)
        var status: TextView = itemView.findViewById(R.id.tv_status)
        var root: ImageView = itemView.findViewById(R.id.fl_root)
    }

    /**
     * Implemented by the caller to receive the tapped room's identifiers and display fields, in
     * the order the click handler passes them.
     */
    interface RoomChooseListener {
        fun onChoose(manage_uid: Int, lock_id: Int, mac_id: String, manage_id: Int,bluetooth: String,note:String)
    }
}
