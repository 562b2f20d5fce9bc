/*
 * Binds cardList to RecyclerView rows, inflating item_adapter_password for each card and filling
 * in its avatar, NFC mark, note, uid and validity period. RecyclerView sizes the list and picks
 * view types from cardList, then creates and binds holders by position. onViewRecycled resets the
 * image when a row is released. Rows read cardList at bind time, so edits to the list appear only
 * after the adapter is notified.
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
import com.soltevel.coslock.bean.CardInfo
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide

import org.jetbrains.anko.textColorResource

class CardAdapter(
    var context: Context,
    var cardList: MutableList<CardInfo>
) : RecyclerView.Adapter<CardAdapter.MyHolder>() {
    interface CardClickListener {
        fun onDelete(id: Int)
        fun onNote(id: Int)
        fun onSync(id: Int)
    }

    /**
     * lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var listener: CardClickListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val s = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = s.inflate(R.layout.item_adapter_password, parent, false) as View
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return cardList.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val info = cardList[position]
        val url: String = info.avatar
        // No load is started for an empty avatar, so a reused holder keeps the default icon that
        // onViewRecycled put back.
        if (!Util.isEmpty(url)) {
            Util.loadServiceRoundImg(holder.head!!, url, R.mipmap.welcome_icon)
        }
        // Only is_nfc == 1 shows the mark; any other value, including 0, hides it.
        if(info.is_nfc!=1){
            holder.mark!!.visibility=View.GONE
        }else{
            holder.mark!!.text="NFC"
            holder.mark!!.visibility=View.VISIBLE
        }
        var note=info.note
        // Replace the built-in unverified-user prefix with the localized text
        if(note.contains("-")){
            val split = note.split("-")
            // Example: the prefix followed by "-1234" becomes the localized no_id_user text
            // followed by "-1234".
            if(split[0] =="未认证用户"){
                note=context.getString(R.string.no_id_user)+"-"+split[1]
            }
        }
        holder.note!!.textColorResource=if(info.is_coercion == 1) R.color.red else R.color.black
        holder.note!!.text = note
        holder.name!!.text = context.getString(R.string.id2) +info.uid
        // A start_time of 0 shows the forever text and ignores end_time; otherwise both ends go
        // through Util.Integer2String and are joined with "-".
        if(info.start_time!=0){
            holder.time!!.text=Util.Integer2String(info.start_time, 6)+"-"+Util.Integer2String(info.end_time,6)
        }else{
            holder.time!!.text=context.resources.getString(R.string.lock_time_type_forever)
        }
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Clears any pending Glide request first, so a late load cannot land on the holder after
        // it is reused. Then it restores the default icon.
        Glide.with(context).clear(holder.head!!)
        holder.head!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }
    /**
     * The view type is the is_coercion value, so coerced and normal rows sit in separate recycled
     * pools even though onCreateViewHolder inflates the same layout for both.
     */
    override fun getItemViewType(position: Int): Int {
        return cardList[position].is_coercion
    }

    /**
     * Views are looked up once per inflated row; the !! uses at bind time require the layout to
     * contain every one of these ids.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var head: ImageView? = itemView.findViewById(R.id.iv_head)
        var note: TextView? = itemView.findViewById(R.id.tv_note)
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var time: TextView? = itemView.findViewById(R.id.tv_time)
        var mark: TextView? = itemView.findViewById(R.id.tv_mark)

    }
}
