/*
 * Shows a list of groups by name and switches between a normal mode and a delete mode. In normal
 * mode, tapping a row reports it through onClick. In delete mode, each row shows delete and edit
 * buttons that report onDelete and onChange. The host sets the listener with setListenr, flips the
 * mode with setDelete, and may set the chosen row with setChooseNotify. Each of these calls, and
 * every row tap, rebinds the whole list with notifyDataSetChanged so the mode and choice reach all
 * visible rows.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.GroupHolder

class GroupManagerAdapter(var context: Context, var groupList: List<GroupHolder>) :
    RecyclerView.Adapter<GroupManagerAdapter.MyHolder>() {
    /**
     * Index of the last chosen row, set by a row tap or by setChooseNotify; -1 means no row is
     * chosen.
     */
    var choose: Int = -1//选择中状态
    var isDeleteMode = false;//是否是删除模式
    /**
     * Must be set through setListenr before any row or button is tapped, because reading an unset
     * lateinit property throws.
     */
    private lateinit var listener: GroupClickListener

    fun setChooseNotify(choose: Int) {
        this.choose = choose
        notifyDataSetChanged()
    }

    fun setDelete() {
        isDeleteMode = !isDeleteMode
        Log.i("api", "isDeleteMode = $isDeleteMode");
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_adapter_manage_group, parent, false
            )
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return groupList.size
    }

    fun setListenr(listener: GroupClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = groupList[position]

        if (isDeleteMode) {
            holder.delete.setVisibility(View.VISIBLE)
            holder.change.setVisibility(View.VISIBLE)
            holder.delete.setOnClickListener {
                listener.onDelete(position)
            }
            holder.change.setOnClickListener {
                listener.onChange(position)
            }
        } else {
            // INVISIBLE rather than GONE, so the buttons keep their space and the row layout does
            // not shift between modes.
            holder.delete.setVisibility(View.INVISIBLE)
            holder.change.setVisibility(View.INVISIBLE)
        }

        holder.name.text = bean.name

        holder.root.setOnClickListener {
            choose = position
            // In delete mode a tap only moves the choice and the listener hears nothing.
            if (!isDeleteMode) {
                listener.onClick(position)
            }
            notifyDataSetChanged()
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name = view.findViewById<TextView>(R.id.tv_name)
        var root = view.findViewById<FrameLayout>(R.id.fl_root)
        var delete = view.findViewById<FrameLayout>(R.id.iv_delete)
        var change = view.findViewById<ImageView>(R.id.iv_update)
    }

    interface GroupClickListener {
        fun onClick(position: Int)
        fun onDelete(position: Int)
        fun onChange(position: Int)
    }
}
