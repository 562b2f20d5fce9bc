/*
 * Shows pricing templates as a single-choice list. The row whose template_id equals the
 * constructor's id is selected when it is first bound. Tapping a row's check icon moves the
 * selection, notifies onCheck and redraws every row. Tapping the row body calls onModify instead.
 * Each row's text lists the name, deposit, usual and weekend prices, followed by any special-date
 * prices decoded from the JSON in date_price.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.SpecialPriceBean
import com.soltevel.coslock.bean.TemplateBean
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class TemplateAdapter(var id: Int, var context: Context, var list: MutableList<TemplateBean>) : RecyclerView.Adapter<TemplateAdapter.MyHolder>(){
    lateinit var listener: TemplateListener

    // Selected position; -1 until the item matching id is bound
    var choose = -1

    public interface TemplateListener {
        fun onCheck(id: Int)
        fun onModify(id: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_template, null)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        // Only the first bind of a matching row sets choose, and once choose is no longer -1 later
        // matches are ignored. If no row matches, nothing is highlighted until the user taps a
        // row.
        if (choose == -1 && bean.template_id == id) {
            choose = position
        }
        if (choose == position) {
            holder.bg!!.setBackgroundResource(R.drawable.shape_corner24_blue)
            holder.check!!.setBackgroundResource(R.drawable.check_circle_fill)
        } else {
            holder.bg!!.setBackgroundResource(R.drawable.shape_corner24_bf)
            holder.check!!.setBackgroundResource(R.drawable.check_circle)
        }

        val name = "${context.getString(R.string.model_name)}: ${bean.name}"
        val deposit = "${context.getString(R.string.deposit)}: ${bean.deposit}"
        val normal = "${context.getString(R.string.nromal_price)}: ${bean.usual_price}"
        val week = "${context.getString(R.string.week_price)}: ${bean.weekend_price}"

        // date_price is parsed as a JSON array of SpecialPriceBean. A null result skips the loop
        // below and adds no special lines.
        val priceList = GsonUtils.fromJson<List<SpecialPriceBean>>(bean.date_price, object :TypeToken<List<SpecialPriceBean>>(){}.type)

        val sb = StringBuffer()
        // j counts the entries already appended, so a newline goes only between entries. Two
        // entries give "d1 price: p1\nd2 price: p2" with no trailing newline.
        var j = 0
        if(priceList != null && priceList.size > 0) {
            for(sp in priceList) {
                sb.append("${sp.date}${context.getString(R.string.price)}: ${sp.price}")
                j ++
                if (j != priceList.size){
                    sb.append("\n")
                }
            }
        }
        val special = sb.toString()
        // The special block goes after the weekend line only when it is non-empty, so rows without
        // special prices end on the weekend line.
        val price = if(Util.isEmpty(special)) "$name\n$deposit\n$normal\n$week" else "$name\n$deposit\n$normal\n$week\n$special"
        holder.info!!.text = price

        holder.check!!.setOnClickListener {
            // notifyDataSetChanged rebinds every row, so the previously chosen row drops its blue
            // background and filled icon.
            choose = position
            listener.onCheck(bean.template_id)
            notifyDataSetChanged()
        }
        // The body and the check icon have separate handlers, so editing a template does not
        // change which one is selected.
        holder.bg!!.setOnClickListener { listener.onModify(bean.template_id) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(view: View): RecyclerView.ViewHolder(view) {
        var check: ImageView? = view.findViewById(R.id.iv_check)
        var bg: LinearLayout? = view.findViewById(R.id.ll_bg)
        var info: TextView? = view.findViewById(R.id.tv_info)
    }
}
