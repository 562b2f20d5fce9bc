/*
 * Binds a list of FaceBean entries into RecyclerView rows. onCreateViewHolder inflates one row
 * layout and MyHolder looks up its views once. onBindViewHolder then fills them from the bean at
 * that position, choosing the id label, the mark's visibility and the time text from the bean's
 * fields.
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

class LockFaceAdapter(var context: Context, var list:List<FaceBean>):RecyclerView.Adapter<LockFaceAdapter.MyHolder>() {
    //创建View
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val inflate_view = inflate.inflate(R.layout.adapter_item_lock_face, parent, false)
        return MyHolder(inflate_view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val faceBean = list[position]
        holder.note!!.text = faceBean.note
        // A zero is_remote shows the uid under the id2 label, and any other value shows face_id
        // under the face_id label and makes the mark visible. INVISIBLE rather than GONE keeps the
        // mark's space, so the row layout does not shift.
        if (faceBean.is_remote == 0){
            holder.id!!.text = context.getString(R.string.id2)+faceBean.uid
            holder.mark!!.visibility = View.INVISIBLE
        }else{
            holder.id!!.text = context.getString(R.string.face_id)+faceBean.face_id
            holder.mark!!.visibility = View.VISIBLE
        }

        // Only when both times are 0 is the forever text shown. Start 0 with end 5 still takes the
        // range branch and prints both values through Integer2String.
        if(faceBean.start_time == 0 && faceBean.end_time == 0){
            holder.time!!.text = context.getString(R.string.lock_time_type_forever)
        }else{
            holder.time!!.text =
                Util.Integer2String(faceBean.start_time,8) + " - " +
                        Util.Integer2String(faceBean.end_time,8)
        }
        // The avatar is reloaded on every bind, with welcome_icon passed as the fallback image.
        Util.loadServiceRoundImg(holder.avatar!!,faceBean.face_img,R.mipmap.welcome_icon)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var note:TextView? = view.findViewById(R.id.tv_note)
        var id:TextView? = view.findViewById(R.id.tv_id)
        var time:TextView? = view.findViewById(R.id.tv_time)
        var avatar:ImageView? = view.findViewById(R.id.iv_avatar)
        var mark:TextView? = view.findViewById(R.id.tv_mark)
    }

}
