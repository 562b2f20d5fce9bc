/*
 * Fills password rows from GBean items with the shared password-row layout: a round avatar with
 * the default icon, the nickname joined to a masked password, the uid after an id label, a fixed
 * forever-valid time and a hidden mark. Binding reads only the bean and the context, and the
 * adapter keeps no other state.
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
import com.soltevel.coslock.bean.GBean
import com.soltevel.coslock.utils.Util

class GAdapter(var context: Context, var passwordList: List<GBean>) : RecyclerView.Adapter<GAdapter.MyHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.item_adapter_password, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(h: MyHolder, pos: Int) {
        val bean = passwordList[pos]
        Util.loadServiceRoundImg(h.head!!, bean.avatar, R.mipmap.welcome_icon)
        // hidePass reads the first character, so it is reached only when Util.isEmpty does not
        // report the password as empty; otherwise the note is blanked so a reused row drops its
        // old text.
        if (!Util.isEmpty(bean.password)) {
            h.note!!.text = bean.nickname + "-" + hidePass(bean.password)
        } else {
            h.note!!.text = ""
        }
        h.name!!.text = context.getString(R.string.id2) + bean.uid
        h.time!!.text = context.resources.getString(R.string.lock_time_type_forever)
        // INVISIBLE hides the mark but keeps its space, so the row layout does not shift.
        h.mark!!.visibility = View.INVISIBLE
    }


    /**
     * Keeps only the first character and always appends five asterisks, which also hides the
     * length: "secret7" gives "s*****". An empty string throws StringIndexOutOfBoundsException.
     */
    fun hidePass(pass: String): String {
        val substring = pass.substring(0, 1)
        return substring + "*****"
    }


    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var head: ImageView? = view.findViewById(R.id.cv_head_img)
        var note: TextView? = view.findViewById(R.id.tv_note)
        var name: TextView? = view.findViewById(R.id.tv_name)
        var time: TextView? = view.findViewById(R.id.tv_time)
        var main: FrameLayout? = view.findViewById(R.id.fl_main)
        var mark: TextView? = view.findViewById(R.id.tv_mark)
    }

    override fun getItemCount(): Int = passwordList.size


}
