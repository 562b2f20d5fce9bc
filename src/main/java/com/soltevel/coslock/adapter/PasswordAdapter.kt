/*
 * Lists password entries as RecyclerView rows, each showing an avatar, note, uid label, validity
 * period and a custom marker. onBindViewHolder fills a MyHolder from the PassWordBean at that
 * position and routes taps on the row's frame to the listener's onUpdate with that bean.
 * onViewRecycled cancels pending Glide loads and restores the placeholder image, so a reused row
 * with an empty avatar does not show a picture left over from an earlier row. The listener is
 * assigned from outside, and recycleListener drops it again.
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
import com.soltevel.coslock.bean.PassWordBean
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import org.jetbrains.anko.textColorResource

class PasswordAdapter(var context: Context, var passwordList: List<PassWordBean>) : RecyclerView.Adapter<PasswordAdapter.MyHolder>() {
    /**
     * Receives the bean of a tapped row; it is read only when a click happens, so it must be set
     * by then.
     */
    var listener: ChildButtonClickListener? = null

    fun recycleListener() {
        listener = null
    }

    interface ChildButtonClickListener {
        fun onUpdate(pin: PassWordBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view =  layoutInflater.inflate(R.layout.item_adapter_password, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val passwordBean = passwordList[position]
        // An empty avatar skips loading and leaves whatever image the holder already has, which
        // after a recycle is the welcome_icon placeholder.
        if (!Util.isEmpty(passwordBean.avatar)) {
            Util.loadServiceRoundImg(holder.head, passwordBean.avatar, R.mipmap.welcome_icon)
        }
        holder.note.text = passwordBean.note
        // An is_coercion of 1 shows the note in red; every other value shows it in black.
        holder.note.textColorResource = if (passwordBean.is_coercion == 1) R.color.red else R.color.black
        holder.name.text = context.getString(R.string.id2) + passwordBean.uid
        // A start_time of 0 marks an entry with no time limit; otherwise both bounds are formatted
        // by Util.Integer2String and joined as "start-end".
        if (passwordBean.start_time != 0) {
            holder.time.text = Util.Integer2String(passwordBean.start_time, 6) + "-" + Util.Integer2String(passwordBean.end_time, 6)
        }else{
            holder.time.text = context.resources.getString(R.string.lock_time_type_forever)
        }
        if (passwordBean.is_custom == 0) {
            holder.mark.visibility = View.INVISIBLE
        }else{
            holder.mark.visibility = View.VISIBLE
        }
        holder.main.setOnClickListener {
            listener!!.onUpdate(passwordBean)
        }
    }

    override fun getItemCount() = passwordList.size

    override fun onViewRecycled(holder: MyHolder) {
        //取消在执行的任务
        Glide.with(context).clear(holder.head)
        holder.head.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }

    /**
     * Holders are pooled separately for each is_coercion value, though onCreateViewHolder inflates
     * the same layout for every type.
     */
    override fun getItemViewType(position: Int): Int {
        return  passwordList[position].is_coercion
    }
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var head: ImageView = view.findViewById(R.id.iv_headers)
        var note: TextView = view.findViewById(R.id.tv_note)
        var name: TextView = view.findViewById(R.id.tv_name)
        var time: TextView = view.findViewById(R.id.tv_ispay)
        var main: FrameLayout = view.findViewById(R.id.fl_main)
        var mark: TextView = view.findViewById(R.id.tv_mark)
    }

}
