/*
 * Lists breakfast entries in a RecyclerView with name, description and a status label whose text
 * and colour come from is_breakfast. A value of 1 gets a red label. Any other value gets a grey
 * label, and its text is set only for 2 and 3. Both branches give the root the same drawable.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.bean.BreakfastInfo
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource

class BreakfastsAdapter(var context: Context,var list:List<BreakfastInfo?>):RecyclerView.Adapter<BreakfastsAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var root:FrameLayout? = itemView.findViewById(R.id.root)
        var name:TextView? = itemView.findViewById(R.id.tv_name)
        var desc:TextView? = itemView.findViewById(R.id.tv_desc)
        var status:TextView? = itemView.findViewById(R.id.tv_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreakfastsAdapter.MyViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_breakfast_user,parent,false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
       return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val info = list[position]
        // info!! throws if the entry at this position is null, even though the list type allows
        // null entries.
        holder.name!!.text = info!!.name
        holder.desc!!.text = info.breakfast_info
        // 1 = not used yet, 2 = already used, 3 = expired
        if (info.is_breakfast!=1){
            // parseColor takes the #RRGGBB form and returns an opaque ARGB int. It runs again on
            // every bind.
            val color = Color.parseColor("#bebebe")
            holder.status!!.backgroundColor = color
            holder.root!!.backgroundResource = R.drawable.shape_corner24_blue2
            // A value such as 4 sets no text, so the label keeps whatever text the recycled holder
            // last showed.
            when(info.is_breakfast){
                2->{
                    holder.status!!.text = context.getString(R.string.have_use)
                }
                3->{
                    holder.status!!.text = context.getString(R.string.over_time)
                }
            }

        }else{
            // backgroundColorResource takes a color resource id, while backgroundColor above takes
            // a colour int that has already been parsed.
            holder.status!!.backgroundColorResource = R.color.red
            holder.root!!.backgroundResource = R.drawable.shape_corner24_blue2
            holder.status!!.text = context.getString(R.string.not_used)
        }
    }
}
