/*
 * Lets the user pick up to three entries of list as highlighted cells. chooseAreas holds the
 * picked positions in three slots, where -1 marks an empty slot, and count tracks how many slots
 * are filled. setChooseArea seeds the slots from 1-based numbers. Each tap then selects or
 * deselects a cell and reports the slots to listener, which must be assigned before the first tap.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R

import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.setTextColorResource

class EncryptAreaAdapter (var context: Context, var list: MutableList<String>) :
    RecyclerView.Adapter<EncryptAreaAdapter.MyHolder>() {
    lateinit var listener: AreaClickListener
    /**
     * Until setChooseArea is called, positions 12, 13 and 14 are shown as selected, with count at
     * 3.
     */
    private val chooseAreas = arrayOf(12, 13, 14)
    private var count = 3

    interface AreaClickListener {
        fun onClick(chooseCount: Int, chooseAreas: Array<Int>)
    }

    /**
     * The inputs are 1-based and 0 means none. Starting from the default count of 3, the call (3,
     * 0, 7) gives slots [2, -1, 6] and count 2.
     */
    fun setChooseArea(s1: Int, s2: Int, s3: Int) {
        chooseAreas[0] = s1 - 1
        chooseAreas[1] = s2 - 1
        chooseAreas[2] = s3 - 1
        if (chooseAreas[0] == -1) {
            count = count - 1
        }
        if (chooseAreas[1] == -1) {
            count = count - 1
        }
        if (chooseAreas[2] == -1) {
            count = count - 1
        }
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.adapter_item_encrypt_area, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        holder.area!!.text = list[position]
        if (!chooseAreas.contains(position)) {
            holder.area!!.setTextColorResource(R.color.black)
            holder.area!!.setBackgroundColorResource(R.color.white)
        } else {
            holder.area!!.setTextColorResource(R.color.white)
            holder.area!!.setBackgroundColorResource(R.color.colorAccent)
        }
        holder.area!!.setOnClickListener {
            // Tapping a selected cell frees its slot with -1 and reports the lower count.
            if (chooseAreas.contains(position)) {
                //如果已经存在
                val index = chooseAreas.indexOf(position)
                chooseAreas[index] = -1
                count -= 1
                listener.onClick(count, chooseAreas)
            } else {
                // A new pick fills only the first empty slot. For example, tapping 9 with slots
                // [2, -1, 6] gives [2, 9, 6] and count 3. When all three slots are full, the tap
                // changes nothing.
                if (count != 3) {
                    for (i in chooseAreas.indices) {
                        if (chooseAreas[i] == -1) {
                            chooseAreas[i] = position
                            count += 1
                            listener.onClick(count, chooseAreas)
                            break
                        }
                    }
                }
            }
            // Only the tapped row is redrawn. A freed or filled slot changes no other cell's
            // highlight.
            notifyItemChanged(position)
        }

    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var area: TextView? = view.findViewById(R.id.tv_area)
    }
}
