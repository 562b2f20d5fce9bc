/*
 * Lists FaceBean entries, each showing its note, its id after the face_id label, and a round face
 * image. Tapping a row's background calls listener.onTouch with that bean's id. The listener is
 * lateinit and must be assigned before any tap.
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
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.utils.Util

class FaceAdapter (var context: Context, var list: MutableList<FaceBean>) :
    RecyclerView.Adapter<FaceAdapter.MyHolder>() {
    lateinit var listener: FaceListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.adapter_item_face_history, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        holder.note!!.text = bean.note
        // The id is appended directly after the resource text. For id 7, the label text is
        // followed by "7".
        holder.id!!.text = context.getString(R.string.face_id) + bean.id
        // The callback passes the bean's id rather than its list position, so the receiver
        // identifies the face without consulting this list.
        holder.bg!!.setOnClickListener { listener.onTouch(bean.id) }
        Util.loadServiceRoundImg(holder.avatar!!, bean.face_img, R.mipmap.welcome_icon)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var note: TextView? = view.findViewById(R.id.tv_note)
        var id: TextView? = view.findViewById(R.id.tv_id)
        var avatar: ImageView? = view.findViewById(R.id.iv_face)
        var bg: FrameLayout? = view.findViewById(R.id.fl_bg)
    }

    interface FaceListener {
        fun onTouch(id:Int)
    }
}
