/*
 * Lists interface entries, each showing a name, a label made of the prefix "接口" plus the entry
 * number, and a check icon. Status "1" shows a filled icon and "0" an empty one. Tapping the icon
 * sends the entry id to onCheck when the status is "0" and to onClose otherwise. Tapping the name
 * hands the shown label and name to onUpdate.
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
import com.soltevel.coslock.bean.LadderBean

class LadderInterfaceAdapter(var context: Context, var list: List<LadderBean>) : RecyclerView.Adapter<LadderInterfaceAdapter.MyHolder>(){

    /**
     * Must be assigned before any icon or name is tapped, or reading this lateinit property
     * throws.
     */
    lateinit var listener: LadderListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_ladder_interface, parent,false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        holder.name.text = bean.text
        // For example, number 3 gives the label "接口3".
        holder.intf.text = "接口" + bean.number

        val status = bean.status
        if (status == "1") holder.cb.setImageResource(R.drawable.check_circle_fill)
        else if (status == "0") holder.cb.setImageResource(R.drawable.check_circle)

        holder.cb.setOnClickListener {
            // Reads the status when the tap happens, so any value other than "0", including "1",
            // is sent to onClose.
            if (bean.status == "0") {
                listener.onCheck(bean.id, position)
            } else {
                listener.onClose(bean.id, position)
            }
        }

        holder.name.setOnClickListener {
            // Sends the displayed texts, so onUpdate receives the prefixed label such as "接口3",
            // not the bare number.
            val intfStr = holder.intf.text.toString()
            listener.onUpdate(intfStr,holder.name.text.toString(), position, bean.id)
        }
    }

    override fun getItemCount(): Int = list.size

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var intf =  view.findViewById<TextView>(R.id.tv_interface)
        /**
         * itemView is the same view passed to the constructor, so these lookups search the same
         * layout as the one above.
         */
        var name =  itemView.findViewById<TextView>(R.id.tv_name)
        var cb =  itemView.findViewById<ImageView>(R.id.iv_cb)
    }

    interface LadderListener{
        fun onCheck(id : Int, position: Int)
        fun onClose(id : Int, position: Int)
        fun onUpdate(interfaceName: String,setName: String, position: Int,id: Int)
    }

}
