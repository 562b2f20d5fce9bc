/*
 * Shows a lock's history in a RecyclerView, where each entry is either a day header (isMark true)
 * or a record row. getItemViewType chooses the layout from isMark, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder then fills either the header text or the row's avatar,
 * name, status icon and time, picking them by the bean's open_type. Taps on some rows go to
 * listener, which must be assigned before those rows are tapped. onViewRecycled clears the
 * avatar's Glide load and restores the default icon, so reused holders start from the same state.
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
import com.soltevel.coslock.activity.LockRecordActivity
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import java.util.Locale

import org.jetbrains.anko.setTextColorResource

/**
 * The list reference is kept as given and read on every call, so callers that change it must
 * notify the adapter themselves.
 */
class LockRecordAdapter2(
    var context: Context,
    var list: MutableList<LockRecordActivity.HistoryHolder>
) : RecyclerView.Adapter<LockRecordAdapter2.MyHolder>() {

    /**
     * Read only inside the click lambdas set in onBindViewHolder, so an unassigned listener throws
     * only when a clickable row is tapped.
     */
    lateinit var listener: UserClick

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val from = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var inflate = from.inflate(R.layout.item_adapter_openlock_record2, parent, false)
        var inflate2 = from.inflate(R.layout.item_adapter_openlock_record_no_admin2, parent, false)

        // Type 0 (day header) gets the record2 layout; any other type gets the no_admin2 row
        // layout.
        return if (viewType == 0) {
            LockRecordAdapter2.MyHolder(inflate)
        } else {
            LockRecordAdapter2.MyHolder(inflate2)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Header entries map to 0 and record entries map to 1, which selects the layout in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].isMark) {
            0
        } else {
            1
        }
    }

    /**
     * Record rows read bean with !!, so a non-header entry with a null bean throws; header rows
     * read dayInfo with !! in the same way.
     */
    override fun onBindViewHolder(holder: LockRecordAdapter2.MyHolder, position: Int) {
        var tag: LockRecordActivity.HistoryHolder = list[position]
        if (!tag.isMark) {
            var s: String
            // The admin suffix is appended to the name: nickname "Ann" with adminname "Bob" gives
            // "Ann@Bob", and an empty nickname gives the no_id_user text plus "@Bob". Several
            // open_type branches below overwrite this name.
            if (Util.isEmpty(tag.bean!!.adminname)) {
                s = ""
            } else {
                s = "@" + tag.bean!!.adminname
            }

            if (Util.isEmpty(tag.bean!!.nickname)) {
                holder.tvName!!.setText(context.getString(R.string.no_id_user) + s)
            } else {
                holder.tvName!!.setText(tag.bean!!.nickname + s)
            }
            // The mark text is cleared on every bind because holders are reused. Only type "18"
            // turns it red.
            holder.mark!!.apply {
                setTextColorResource(if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "18") R.color.red else R.color.text_color2_aa)
                text = ""
            }


            // Status 1 shows a success icon. Types 9 and 10 use the remote icons, and the rest use
            // tick or cross. Later steps may still replace this icon.
            if (tag.bean!!.open_type == "9" || tag.bean!!.open_type == "10") {
                if (tag.bean!!.status == 1) {
                    holder.record!!.setImageResource(R.mipmap.remote_success)
                } else {
                    holder.record!!.setImageResource(R.mipmap.remote_fail)
                }
            } else {
                if (tag.bean!!.status == 1) {
                    holder.record!!.setImageResource(R.drawable.tick)
                } else {
                    holder.record!!.setImageResource(R.drawable.cross)
                }
            }

            // The value is upper-cased before matching, so "0a" hits the "0A" case. The raw-string
            // checks elsewhere in this method are not upper-cased.
            when (tag.bean!!.open_type.toUpperCase(Locale.ROOT)) {
                "8" -> {
                    holder.tvName!!.setText(context.getString(R.string.lock_warn))
                    holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
                    holder.record!!.setImageResource(R.mipmap.pedestrian)
                }
                "9" -> {
                    holder.ivHeader!!.setImageResource(R.mipmap.wifi_history)
                }
                "5", "0A" -> { //指纹
                    holder.ivHeader!!.setImageResource(R.drawable.record_fingerprint)
                    if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "0A") {
                        holder.mark!!.setText(tag.bean!!.remarks)
                    }
                    holder.tvName!!.setText(tag.bean!!.nickname)
                }
                "4", "0B" -> { //卡
                    holder.ivHeader!!.setImageResource(R.drawable.record_card)
                    if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "0B") {
                        holder.mark!!.setText(tag.bean!!.remarks)
                    }
                    holder.tvName!!.setText(tag.bean!!.nickname)
                }
                "3", "0C" -> { //密码
                    holder.ivHeader!!.setImageResource(R.drawable.record_pin)
                    if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "0C") {
                        holder.mark!!.setText(tag.bean!!.remarks)
                    }
                    holder.tvName!!.setText(tag.bean!!.nickname)
                }
                "F", "0D" -> {  // 人脸
                    holder.ivHeader!!.setImageResource(R.mipmap.face)
                    if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "0D") {
                        holder.mark!!.setText(tag.bean!!.remarks)
                        holder.tvName!!.setText(tag.bean!!.nickname)
                    } else {
                        holder.tvName!!.setText(
                            if (Util.isEmpty(tag.bean!!.remarks)) {
                                tag.bean!!.nickname
                            } else {
                                tag.bean!!.remarks
                            }
                        )
                    }
                }

                "0E", "16" -> {
                    holder.ivHeader!!.setImageResource(R.mipmap.record_hand)
                    if (tag.bean!!.open_type.toUpperCase(Locale.ROOT) == "0E") {
                        holder.mark!!.setText(tag.bean!!.remarks)
                        holder.tvName!!.setText(tag.bean!!.nickname)
                    } else {
                        holder.tvName!!.setText(
                            if (Util.isEmpty(tag.bean!!.remarks)) {
                                tag.bean!!.nickname
                            } else {
                                tag.bean!!.remarks
                            }
                        )
                    }
                }
                "12" -> {
                    holder.tvName!!.setText(context.getString(R.string.record_key))
                    holder.ivHeader!!.setImageResource(R.mipmap.record_key)
                }
                "13" -> {
                    holder.tvName!!.setText(context.getString(R.string.record_lock))
                    holder.ivHeader!!.setImageResource(R.mipmap.records_lock)
                }
                "14" -> {
                    holder.tvName!!.setText(context.getString(R.string.record_unlock))
                    holder.ivHeader!!.setImageResource(R.mipmap.records_unlock)
                }
                "15" -> {
                    holder.tvName!!.setText(context.getString(R.string.record_handle))
                    holder.ivHeader!!.setImageResource(R.mipmap.records_handle)
                }
                else -> {
                    Util.loadServiceRoundImg(
                        holder.ivHeader!!,
                        tag.bean!!.avatar,
                        R.mipmap.welcome_icon
                    )
                    if (tag.bean!!.open_type == "6") {
                        holder.record!!.setImageResource(R.drawable.history_in)
                    }
                    if (tag.bean!!.open_type == "7") {
                        holder.record!!.setImageResource(R.drawable.history_out)
                    }
                    if (tag.bean!!.open_type == "10") {
                        if (!Util.isEmpty(tag.bean!!.remarks))
                            holder.tvName!!.setText(tag.bean!!.remarks)
                        if (!Util.isEmpty(tag.bean!!.value))
                            Util.loadServiceRoundImg(
                                holder.ivHeader!!,
                                tag.bean!!.value,
                                R.mipmap.welcome_icon
                            )
                    }

                }
            }

            // Types 17, 18, 20 and 21 reach the else branch and start an avatar load. Clearing
            // Glide here stops that load from replacing the fixed icon set below.
            if (tag.bean!!.open_type == "17" || tag.bean!!.open_type == "18" || tag.bean!!.open_type == "20" || tag.bean!!.open_type == "21") Glide.with(context).clear(holder.ivHeader!!)
            if (tag.bean!!.open_type == "17") {  // 电量不足
                holder.tvName!!.setText(tag.bean!!.remarks)
                holder.record!!.setImageResource(R.mipmap.record_low_power)
                holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
            }
            if (tag.bean!!.open_type == "18") {
                holder.tvName!!.setText(tag.bean!!.remarks)
                holder.record!!.setImageResource(R.mipmap.record_lock_break)
                holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
            }
            if (tag.bean!!.open_type == "20") {
                holder.tvName!!.setText(tag.bean!!.remarks)
                holder.record!!.setImageResource(R.mipmap.record_lcok_wrong)
                holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
            }
            if (tag.bean!!.open_type == "21") {  // 门铃
                holder.tvName!!.setText(tag.bean!!.remarks)
                holder.record!!.setImageResource(R.mipmap.lock_bell)
                holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
            }

            // This runs after all the icon choices above, so coercion overrides any status icon.
            if (tag.bean!!.is_coercion == 1) {
                holder.record!!.setImageResource(R.mipmap.record_dangerous)
            }

            // Only these types forward manage_id and lock_id on tap. Other types get an empty
            // listener, which replaces any listener left from an earlier bind of the same holder.
            if (
                tag.bean!!.open_type == "1" ||
                tag.bean!!.open_type == "2" ||
                tag.bean!!.open_type == "6" ||
                tag.bean!!.open_type == "7" ||
                tag.bean!!.open_type == "9"
            ) {
                holder.main!!.setOnClickListener {
                    listener.onClick(tag.bean!!.manage_id, tag.bean!!.lock_id)
                }
            } else {
                holder.main!!.setOnClickListener { }
            }

            // Shows the text after the first space in create_time: "<day> 08:15:00" shows
            // "08:15:00". A non-empty value with no space makes index 1 throw.
            if (!Util.isEmpty(tag.bean!!.create_time)) holder.tvTime!!.setText(tag.bean!!.create_time.split(" ")[1]) else holder.tvTime!!.setText("")
        } else {
            // Header rows only set the day text in mark.
            holder.mark!!.text = tag.dayInfo!!
        }
    }

    /**
     * Looks up the views once per holder, and both layouts use the same ids. A lookup gives null
     * when the inflated layout lacks that id, and the !! uses in onBindViewHolder would then
     * throw.
     */
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ivHeader: ImageView? = null
        var tvName: TextView? = null
        var tvTime: TextView? = null
        var record: ImageView? = null
        var main: FrameLayout? = null
        var mark: TextView? = null

        init {
            ivHeader = view.findViewById(R.id.iv_header)
            tvName = view.findViewById(R.id.tv_name)
            tvTime = view.findViewById(R.id.tv_openTime)
            record = view.findViewById(R.id.record)
            main = view.findViewById(R.id.rl_main)
            mark = view.findViewById(R.id.tv_mark)
        }

    }

    /**
     * Cancels any pending avatar load and restores the default icon, so a reused holder never
     * briefly shows another row's avatar.
     */
    override fun onViewRecycled(holder: LockRecordAdapter2.MyHolder) {
        //全部重置
        if (holder.ivHeader != null) {
            Glide.with(context).clear(holder.ivHeader!!)
            holder.ivHeader!!.setImageResource(R.mipmap.welcome_icon)
        }
        super.onViewRecycled(holder)
    }

    /**
     * Receives the manage and lock ids of a tapped record row of type 1, 2, 6, 7 or 9.
     */
    interface UserClick {
        fun onClick(manage_id: Int, lock_id: Int)
    }

}
