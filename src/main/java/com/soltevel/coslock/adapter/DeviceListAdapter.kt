/*
 * Shows each Device as a card with an avatar, a name, and either its access time or its admin
 * role. Lock types 2 and 5 show an online/offline icon on a pink or green card. Every other lock
 * type shows a battery icon on a blue card. Taps and long presses go to onItemClickLisenter with
 * the bound position, and nothing happens when no listener is set. onViewRecycled cancels the
 * pending avatar load and restores the placeholder before the holder is reused.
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
import com.bumptech.glide.Glide

class DeviceListAdapter(var context: Context, var list: MutableList<Device>) :
    RecyclerView.Adapter<DeviceListAdapter.MyHolder>() {

    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
        fun setOnLongClickListener(position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_device, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val device = list[position]

        val is_admin = device.is_admin
        val start_time = device.start_time
        val end_time = device.end_time
        val quantity = device.quantity
        val manageStatus = device.manageStatus
        val imgpath = device.image
        //头像
        holder.avatar!!.setTag(R.id.imageid, imgpath)
        Util.loadServiceRoundImg(holder.avatar!!, device.image, R.mipmap.welcome_icon)
        // An empty note, as judged by Util.isEmpty, falls back to the bluetooth field, so the name
        // is never left blank by this branch.
        if (!Util.isEmpty(device.note)) {
            holder.name!!.text = device.note
        } else {
            holder.name!!.text = device.bluetooth
        }

        //时间
        when (manageStatus) {
            // A manageStatus value with no branch here, such as 6, leaves whatever text the holder
            // already had.
            4 -> {
                holder.time!!.text = context.getString(R.string.not_now)
            }
            2 -> {
                // The start and end times are joined with a bare hyphen. For example, "08:00" and
                // "18:00" show as "08:00-18:00".
                holder.time!!.text = start_time + "-" + end_time
            }
            0, 1 -> {
                holder.time!!.text = context.getString(R.string.lock_time_type_forever)
            }
            5 -> {
                holder.time!!.text = context.getString(R.string.lock_time_type_single)
            }
            3 -> {
                holder.time!!.text = context.getString(R.string.out_of_date)
            }
        }

        //电量
        if (device.big_lock_type == "2" || device.big_lock_type == "02" || device.big_lock_type == "5" || device.big_lock_type == "05") {
            // Lock types are compared as strings, so "2" and "02" are treated alike, and so are
            // "5" and "05".
            holder.batteryIV!!.visibility = View.INVISIBLE
            holder.back!!.setBackgroundResource(
                if (device.big_lock_type == "2" || device.big_lock_type == "02")
                    R.drawable.shape_corner12_pink_gra
                else
                    R.drawable.shape_corner12_green_gra
            )
            holder.staus!!.visibility = View.VISIBLE
            // Only 0 counts as offline. Any other value, including unexpected codes, shows the
            // online icon.
            val result =
                if (device.accessControlOnline == 0) R.mipmap.device_off else R.mipmap.device_on
            holder.staus!!.setImageResource(result)
        } else {
            holder.batteryIV!!.visibility = View.VISIBLE
            holder.back!!.setBackgroundResource(R.drawable.shape_corner12_blue_gra)
            holder.staus!!.visibility = View.INVISIBLE
            // Treats quantity as a fraction of a full charge. For example, 0.6 falls in the 0.5 to
            // 0.75 range and shows b50. Anything from 1 upward shows b100, and everything below
            // 0.25 shows b10.
            when {
                quantity >= 1 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b100)
                quantity >= 0.75 && quantity < 1 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b75)
                quantity >= 0.5 && quantity < 0.75 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b50)
                quantity >= 0.25 && quantity < 0.5 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b25)
                quantity >= 0.1 && quantity < 0.25 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b10)
                quantity < 0.1 -> holder.batteryIV!!.setBackgroundResource(R.drawable.b10)
                else -> holder.batteryIV!!.setBackgroundResource(R.drawable.b10)
            }
        }
        // The role label and the time label are never visible together. An is_admin value other
        // than 0 or 1 is shown as secondary administrator.
        when (is_admin) {
            1 -> {
                holder.role!!.text = context.getString(R.string.i_am_admin)
                holder.role!!.visibility = View.VISIBLE
                holder.time!!.visibility = View.GONE
            }
            0 -> {
                holder.role!!.visibility = View.GONE
                holder.time!!.visibility = View.VISIBLE
            }
            else -> {
                holder.role!!.text = context.getString(R.string.secondary_administrator)
                holder.role!!.visibility = View.VISIBLE
                holder.time!!.visibility = View.GONE
            }
        }

        // The callback receives the position captured when this holder was bound, not a position
        // looked up at click time.
        holder.root!!.setOnClickListener {
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)
        }
        holder.root!!.setOnLongClickListener {
            onItemClickLisenter?.setOnLongClickListener(position)
            // Returning true marks the long press as handled, so the normal click listener does
            // not fire as well.
            true
        }
    }


    /**
     * Each view is looked up once per inflated row. The adapter uses !! on every field, so the
     * layout must contain all of these ids.
     */
    class MyHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView? = itemView.findViewById(R.id.header)
        var name: TextView? = itemView.findViewById(R.id.tv_feed_content)
        var batteryIV: ImageView? = itemView.findViewById(R.id.iv_battetyL)
        var role: TextView? = itemView.findViewById(R.id.tv_role)
        var time: TextView? = itemView.findViewById(R.id.tv_useTime)
        var root: FrameLayout? = itemView.findViewById(R.id.fl_root)
        var staus: ImageView? = itemView.findViewById(R.id.iv_status)
        var back: FrameLayout? = itemView.findViewById(R.id.fl_bg)

    }

    /**
     * Admins get type 11 and everyone else gets 22. onCreateViewHolder ignores the type, so both
     * use the same layout but are pooled separately for recycling.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].is_admin == 1) 11 else 22
    }



    /**
     * Clearing the Glide request stops a slow avatar load from landing on the row that reuses this
     * holder.
     */
    override fun onViewRecycled(holder: MyHolder) {
        Glide.with(context).clear(holder.avatar!!)
        holder.avatar!!.setImageResource(R.mipmap.welcome_icon);
        super.onViewRecycled(holder)
    }

}
