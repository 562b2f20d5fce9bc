/*
 * Shows renewal options as a single-choice list: each row shows a duration label picked from the
 * bean's type and its unit price. The row whose index equals the position field gets a red
 * background and the others get blue. Tapping a row moves the selection there, redraws every row
 * and reports the row's renew_id to the listener.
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
import com.soltevel.coslock.bean.ReNewBean

import org.jetbrains.anko.backgroundResource

class ReNewAdapter(var context: Context, var list: List<ReNewBean>) : RecyclerView.Adapter<ReNewAdapter.MyHolder>() {
    /**
     * Index of the highlighted row, 0 by default so the first option starts selected; setPo
     * changes it and rebinds all rows.
     */
    var position = 0
    lateinit var listener: PoListener
    fun setPo(position: Int) {
        this.position=position
        notifyDataSetChanged()
    }
    interface PoListener {
        fun onPo(id: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReNewAdapter.MyHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_adapter_renew, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: ReNewAdapter.MyHolder, position: Int) {
        val bean = list[position]
        // Types 1 to 4 map to hour, day, month and year labels; any other type shows an empty
        // label.
        val type = when (bean.type) {
            4 -> {
                "续费1年"
            }
            3 -> {
                "续费1月"
            }
            2 -> {
                "续费1天"
            }
            1 -> {
                "续费1小时"
            }
            else -> ""
        }
        holder.type.text=type
        holder.price.text=bean.unit_price+"元"
        // The parameter shadows the field, so this.position is the selection and position is the
        // row being bound.
        if (this.position==position){
            holder.bg.backgroundResource = R.drawable.shape_corner16_red
        }else{
            holder.bg.backgroundResource = R.drawable.shape_corner16_blue
        }
        // The lambda keeps the bind-time index, which stays current because setPo rebinds every
        // row; listener is lateinit and must be set before the first tap.
        holder.bg.setOnClickListener {
            setPo(position)
            listener.onPo(bean.renew_id)
        }
    }

    override fun getItemCount() = list.size

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var bg: ImageView = view.findViewById(R.id.fl_bg)
        var type: TextView = view.findViewById(R.id.tv_type)
        var price: TextView = view.findViewById(R.id.tv_price)
    }
}
