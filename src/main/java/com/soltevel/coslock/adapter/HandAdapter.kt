/*
 * Binds face records to rows that show a note, an id line, a validity range and an avatar, and
 * marks coerced records with a red note. Avatars load only when present. onViewRecycled cancels
 * the pending Glide load and restores the placeholder so a reused row does not keep the previous
 * record's image. getItemViewType keeps coercion and non-coercion rows in separate recycling
 * pools, although both inflate the same layout.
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
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import org.jetbrains.anko.textColorResource

class HandAdapter(
    var context: Context,
    var list: List<FaceBean>,
) : RecyclerView.Adapter<HandAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.adapter_item_lock_face, parent, false
            )
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val bean = list[position]

        holder.note.text = bean.note
        holder.note.textColorResource = if (bean.is_coercion == 1) R.color.red else R.color.black

        // Any nonzero is_remote counts here. The row then shows face_id with the face_id label and
        // makes the mark visible; zero shows uid with the id2 label and hides the mark.
        if (bean.is_remote != 0) {
            holder.id.text = context.getString(R.string.face_id) + bean.face_id
            holder.mark.visibility = View.VISIBLE
        } else {
            holder.id.text = context.getString(R.string.id2) + bean.uid
            holder.mark.visibility = View.INVISIBLE
        }

        // Both times being zero means no limit and shows the forever text; if only one is zero,
        // both are still formatted as a range.
        if (bean.start_time == 0 && bean.end_time == 0) {
            holder.time.text = context.getString(R.string.lock_time_type_forever)
        } else holder.time.text = "${Util.Integer2String(bean.start_time, 8)} - ${
            Util.Integer2String(bean.end_time, 8)
        }"

        // An empty avatar skips loading and leaves the placeholder that onViewRecycled restores.
        if (!Util.isEmpty(bean.avatar)) {
            Util.loadServiceRoundImg(holder.avatar, bean.avatar, R.mipmap.welcome_icon)
        }


    }

    override fun onViewRecycled(holder: MyHolder) {
        Glide.with(context).clear(holder.avatar)
        holder.avatar.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        //view type is the coercion flag
        return list[position].is_coercion
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var note = view.findViewById<TextView>(R.id.tv_note)
        var id = view.findViewById<TextView>(R.id.tv_id)
        var time = view.findViewById<TextView>(R.id.tv_time)
        var avatar = view.findViewById<ImageView>(R.id.iv_avatar)
        var mark = view.findViewById<TextView>(R.id.tv_mark)
    }


}
