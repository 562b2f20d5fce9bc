/*
 * Shows a list of languages with a tick on the one row whose index equals choose. A tap stores
 * that row as choose, redraws the list so the old tick clears, and then reports the language's
 * mark, locale and position to the listener.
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
import com.soltevel.coslock.bean.LanguageInfo

import java.util.Locale

class LanguageAdapter(var context: Context, var languageList: List<LanguageInfo>): RecyclerView.Adapter<LanguageAdapter.MyHolder>(){

    /**
     * Index of the ticked row; 0 ticks the first row until a tap changes it. Setting it from
     * outside needs a notify call before the tick moves.
     */
    var choose = 0

    interface LanguageListener {
        fun onChoose(mark : String, locale: Locale, position: Int)
    }

    /**
     * Must be assigned before any row is tapped, or reading this lateinit property throws.
     */
    lateinit var listener: LanguageListener

    class MyHolder(view: View) : RecyclerView.ViewHolder(view){
        var view = view
        var language = view.findViewById<TextView>(R.id.tv_language)
        var tick = view.findViewById<ImageView>(R.id.iv_tick)
        var root = view.findViewById<FrameLayout>(R.id.fl_root)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_language, parent,false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val languageInfo = languageList.get(position)
        holder.language.text = languageInfo.language

        if (choose == position) {
            holder.tick.visibility = View.VISIBLE
        } else {
            holder.tick.visibility = View.INVISIBLE
        }

        holder.root.setOnClickListener {
            choose = position
            // The whole list is rebound because the row that held the old tick is not tracked.
            notifyDataSetChanged()
            listener?.let {
                listener.onChoose(languageInfo.mark, languageInfo.locale, position)
            }

        }
    }

    override fun getItemCount(): Int = languageList.size

}
