/*
 * Shows a list of users as RecyclerView rows, picking one of two row layouts per user and filling
 * name, uid, avatar and an access line from each UserBean. getItemViewType chooses the layout from
 * whether adminname is empty, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it and wires the row click to listener. Rows whose is_admin is nonzero
 * show card and password counts; other rows show a time description built from type and, for type
 * 4, the week days. listener is lateinit, so it must be assigned before any row is tapped.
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
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.utils.Util

class UserInfoAdapter : RecyclerView.Adapter<UserInfoAdapter.MyHolder> {
    var context: Context
    var userList: List<UserBean>

    /**
     * Called from each row's click handler set in onBindViewHolder, with that row's manage_id and
     * mobile_password_power.
     */
    lateinit var listener: OnRootClickListener

    constructor(context: Context, userList: List<UserBean>) {
        this.context = context
        this.userList = userList
    }

    // Users with an admin name use the full layout, others the layout without admin
    override fun getItemViewType(position: Int): Int {
        var bean: UserBean = userList[position]
        if (Util.isEmpty(bean.adminname)) {
            // Type 0 maps to the no-admin layout in onCreateViewHolder. Type 1 is returned exactly
            // when adminname is non-empty, so onBindViewHolder writes holder.admin only on rows
            // that use the full layout.
            return 0
        }
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View = inflater.inflate(R.layout.item_adapter_user, parent, false)
        var view_no_document: View = inflater.inflate(R.layout.item_adapter_user_no_admin, parent, false)
        // Any view type other than 1 gets the no-admin layout.
        if (viewType == 1) {
            return MyHolder(view)
        }
        return MyHolder(view_no_document)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        var bean: UserBean = userList[position]
        // The handler captures this position's bean, so a recycled holder gets a new handler for
        // its new row on each bind.
        holder.root!!.setOnClickListener {
            listener.onClick(bean.manage_id, bean.mobile_password_power)
        }
        // INVISIBLE keeps the mark's space in the row, so the other views stay in place whether or
        // not is_access is 0.
        holder.mark!!.visibility = if (bean.is_access == 0) View.INVISIBLE else View.VISIBLE
        Util.loadServiceRoundImg(holder.head!!, bean.avatar, R.mipmap.welcome_icon)
        // A non-empty note wins over the nickname; if both are empty, the no_id_user string is
        // shown.
        if (Util.isEmpty(bean.note)) {
            holder.name!!.text =
                if (Util.isEmpty(bean.nickname)) context.getString(R.string.no_id_user) else bean.nickname
        } else {
            holder.name!!.text = bean.note
        }
        holder.mobile!!.text = context.getString(R.string.id2) + bean.uid

        if (bean.is_admin != 0) {
            // For 2 cards and 1 password this builds "2 <card2> ; 1 <pass_pin2>". Counts above 1
            // take the card2 or pass_pin3 string, and counts of 0 or 1 take card or pass_pin2.
            var buff: StringBuffer = StringBuffer()
            buff.append("${bean.managerCardNum}").append(" ")
            if (bean.managerCardNum > 1) {
                buff.append(context.getString(R.string.card2))
            } else {
                buff.append(context.getString(R.string.card))
            }
            buff.append(" ; ").append("${bean.managerPasswordNum}").append(" ")

            if (bean.managerPasswordNum > 1) {
                buff.append(context.getString(R.string.pass_pin3))
            } else {
                buff.append(context.getString(R.string.pass_pin2))
            }

            holder.time!!.visibility = View.VISIBLE
            holder.time!!.text = String(buff)
        } else {
            // With an empty adminname, the admin text is not set here.
            if (!Util.isEmpty(bean.adminname)) {
                holder.admin!!.text = "@" + bean.adminname
            }
            // Types 1 and 3 show fixed strings, and 4 shows a daily window plus week days. Type 2
            // and any other value show start_time-end_time.
            when (bean.type) {
                1 -> {
                    holder.time!!.text = context.getString(R.string.lock_time_type_forever)
                }
                2 -> {
                    var buff: StringBuffer = StringBuffer()
                    buff.append(bean.start_time).append("-").append(bean.end_time)
                    holder.time!!.text = String(buff)
                }
                4 -> {
                    // Joins day_start_time and day_end_time with "-", then adds a space and
                    // week_days with each digit from 0 to 6 turned into its week day character.
                    holder.time!!.text = bean.day_start_time + "-" + bean.day_end_time + " " +
                            replaceIntWeekToStrWeek(bean.week_days)
                }
                3 -> {
                    holder.time!!.text = context.getString(R.string.lock_time_type_single)
                }
                else -> {
                    var buff: StringBuffer = StringBuffer()
                    buff.append(bean.start_time).append("-").append(bean.end_time)
                    holder.time!!.text = String(buff)
                }
            }
        }
    }

    // Turns week day digits (0 = Sunday) into Chinese week day characters
    fun replaceIntWeekToStrWeek(string: String): String {
        // Each digit is replaced wherever it appears, so "135" becomes "一三五". Separators, and
        // digits outside 0 to 6, are left as they are.
        return string
            .replace("1", "一")
            .replace("2", "二")
            .replace("3", "三")
            .replace("4", "四")
            .replace("5", "五")
            .replace("6", "六")
            .replace("0", "日")
    }


    class MyHolder : RecyclerView.ViewHolder {
        /**
         * These are nullable because findViewById returns null when the inflated layout lacks the
         * id. onBindViewHolder dereferences them with !!, so every id it touches must exist in the
         * layout in use.
         */
        var head: ImageView?
        var name: TextView?
        var mobile: TextView?
        var time: TextView?
        var admin: TextView?
        var mark: TextView?
        var root: FrameLayout?

        constructor(itemView: View) : super(itemView) {
            head = itemView.findViewById(R.id.iv_head)
            name = itemView.findViewById(R.id.tv_name)
            mobile = itemView.findViewById(R.id.tv_mobile)
            time = itemView.findViewById(R.id.tv_user_time)
            root = itemView.findViewById(R.id.fl_root)
            admin = itemView.findViewById(R.id.tv_user_admin)
            mark = itemView.findViewById(R.id.tv_mark)
        }
    }

    /**
     * Implemented by the adapter's owner to handle a tap on a row's root view.
     */
    interface OnRootClickListener {
        fun onClick(manage_id: Int, mobile_password_power: Int)
    }
}
