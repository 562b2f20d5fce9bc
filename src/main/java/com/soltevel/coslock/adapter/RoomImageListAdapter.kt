/*
 * Displays one image per string in imageList, with no click handling or selection state. Each bind
 * hands the row's ImageView, the string and R.mipmap.welcome_icon to Util.loadServiceRoundImg.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.utils.Util

/**
 * imageList is read on every count and bind, so after replacing it the adapter must be notified
 * for the list to redraw.
 */
class RoomImageListAdapter(var context: Context, var imageList: List<String>) : RecyclerView.Adapter<RoomImageListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_adapter_room_image, parent, false))
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        Util.loadServiceRoundImg(holder.image, imageList[position],R.mipmap.welcome_icon)
    }

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var image = itemView.findViewById<ImageView>(R.id.image)
    }
}
