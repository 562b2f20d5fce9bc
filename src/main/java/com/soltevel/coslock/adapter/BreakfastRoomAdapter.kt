/*
 * Shows rooms as tiles named by their bluetooth field and styled by breakfast status, and passes a
 * tapped room's mac_id, bluetooth, manage_id and lock_id to RoomTouchListener. An is_breakfast of
 * 0 gives white text on a red shape. Any other value gives black text on a blue gradient, but only
 * 1 makes the tile respond to a tap.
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
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class BreakfastRoomAdapter(var context: Context, var roomList:List<RoomInfoBean>):
    RecyclerView.Adapter<BreakfastRoomAdapter.MyHolder>() {

    lateinit var listener: RoomTouchListener

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var status: TextView? = itemView.findViewById(R.id.tv_status)
        var root: ImageView? = itemView.findViewById(R.id.fl_root)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_breakfast_room, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = roomList[position]
        holder.name!!.text = bean.bluetooth
        // Text colour and background are set in both branches because a recycled holder keeps the
        // styling of the row it last showed.
        if (bean.is_breakfast==0){
            holder.status!!.text = context.getString(R.string.no_breakfast)
            holder.name!!.textColorResource = R.color.white
            holder.root!!.backgroundResource = R.drawable.shape_corner6_red2
        }else{
            holder.status!!.text = context.getString(R.string.have_breakfast)
            holder.name!!.textColorResource = R.color.black
            holder.root!!.backgroundResource = R.drawable.shape_corner6_blue2_gra
        }
        // For example, a room with is_breakfast 2 looks like one with breakfast, yet a tap does
        // nothing. The listener is lateinit and must be set before any tap on a room whose value
        // is 1.
        holder.root!!.setOnClickListener {
            if (bean.is_breakfast==1){
                listener.onChoose(bean.mac_id,bean.bluetooth,bean.manage_id,bean.lock_id)
            }
        }
    }

    override fun getItemCount(): Int {
        return roomList.size
    }

    interface RoomTouchListener{
        fun onChoose(mac_id:String,bluetooth:String,manage_id:Int,lock_id: Int)
    }
}
