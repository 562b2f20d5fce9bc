/*
 * Fills each row of a fingerprint list from a FingerPrintInfo: the note as the name (red when
 * is_coercion is 1), a round avatar, the uid after an id label and a validity-time line.
 * getItemViewType returns is_coercion, so RecyclerView keeps coerced and ordinary rows in separate
 * view pools even though onCreateViewHolder inflates one layout for both. onViewRecycled cancels
 * the avatar load and restores the default icon before a holder is reused.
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
import com.soltevel.coslock.bean.FingerPrintInfo
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import org.jetbrains.anko.setTextColorResource

class FingerPrintAdapter(var context: Context, var list: List<FingerPrintInfo>) : RecyclerView.Adapter<FingerPrintAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_finger_print_info, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(h: MyHolder, pos: Int) {
        val bean = list[pos]
        val note = bean.note
        h.name!!.text = note
        // The colour is set in both branches on every bind, so a reused holder does not keep the
        // previous item's colour.
        h.name!!.setTextColorResource(if (bean.is_coercion == 1) R.color.red else R.color.black)
        val is_admin = bean.is_admin
        val start_time = bean.start_time
        val end_time = bean.end_time
        Util.loadServiceRoundImg(h.head!!, bean.avatar, R.mipmap.welcome_icon)
        h.mobile!!.text = context.getString(R.string.id2) + bean.uid
        val value = bean.start_time
        // A start_time of 0 shows the forever label; otherwise both ends are formatted with
        // Util.Integer2String(value, 8) and joined by a dash.
        if (value == 0) {
            h.time!!.text = context.getString(R.string.lock_time_type_forever)
        } else {
            h.time!!.text = Util.Integer2String(start_time, 8) + "-" + Util.Integer2String(end_time, 8)
        }
        // For non-admin entries the status replaces the text set above: 0 or 1 gives forever, 2
        // the range, 3 the out_of_date string and 4 the not_now string, while any other status
        // keeps the start_time-based text. For example, start_time 0 with status 3 first shows
        // forever, then out-of-date.
        if (is_admin == 0) {
            when (bean.status) {
                0, 1 -> h.time!!.text = context.getString(R.string.lock_time_type_forever)
                2 -> h.time!!.text = Util.Integer2String(start_time, 8) + "-" + Util.Integer2String(end_time, 8)
                3 -> h.time!!.text = context.getString(R.string.out_of_date)
                4 -> h.time!!.text = context.getString(R.string.not_now)
            }
        }
    }

    override fun onViewRecycled(h: MyHolder) {
        super.onViewRecycled(h)
        // Clearing the Glide request stops a load that finishes late from drawing an old avatar
        // into the reused view.
        Glide.with(context).clear(h.head!!)
        h.head!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(h)
    }

    override fun getItemViewType(pos: Int): Int {
        return list[pos].is_coercion
    }

    class MyHolder(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView? = v.findViewById(R.id.tv_name)
        var time: TextView? = v.findViewById(R.id.tv_time)
        var head: ImageView? = v.findViewById(R.id.cv_head_img)
        var mobile: TextView? = v.findViewById(R.id.tv_mobile)

    }

    /**
     * Must be assigned before it is read; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: TabClickListener

    interface TabClickListener {
        fun onSync()
        fun onNote(id: Int)
        fun onDelete(id: Int)
    }
}
