/*
 * Fills card rows from GBean items with the same layout as the password list, but the note shows
 * the nickname and card number in full instead of masked. Each bind sets the avatar, note, uid
 * label and a fixed forever-valid time. The holder looks up no mark view, so that view keeps its
 * layout default.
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
import com.soltevel.coslock.bean.GBean
import com.soltevel.coslock.utils.Util

class GCAdapter(var context: Context, var cardList: List<GBean>) : RecyclerView.Adapter<GCAdapter.MyHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_password, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(h: MyHolder, pos: Int) {
        val bean = cardList[pos]
        // An empty avatar shows the default icon; the load also replaces a reused row's pending one.
        Util.loadServiceRoundImg(h.head!!, bean.avatar, R.mipmap.welcome_icon)

        // There is no masking or empty check here: nickname "A" and card_num "1234" give "A-1234".
        h.note!!.text = bean.nickname + "-" + bean.card_num
        h.name!!.text = context.getString(R.string.id2) + bean.uid
        // Every card gets the same fixed label; the time is not read from the bean.
        h.time!!.text = context.resources.getString(R.string.lock_time_type_forever)

    }



    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var head: ImageView? = itemView.findViewById(R.id.cv_head_img)
        var note: TextView? = itemView.findViewById(R.id.tv_note)
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var time: TextView? = itemView.findViewById(R.id.tv_time)
    }

    override fun getItemCount(): Int = cardList.size
}
