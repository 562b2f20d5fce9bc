/*
 * Shows staff members as rows with an avatar, mobile number, nickname and a permission-count
 * label, and reports a tapped row's staff_id and staff_uid to a listener. The listener is assigned
 * after construction and is optional, so rows tapped before it is set do nothing.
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
import com.soltevel.coslock.bean.StaffBean
import com.soltevel.coslock.utils.Util

class StaffAdapter(
    var context: Context, var list: MutableList<StaffBean>
) : RecyclerView.Adapter<StaffAdapter.MyHolder>() {
    lateinit var listener: StaffListener

    public interface StaffListener {
        fun onStaff(id: Int, uid: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_second, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val staffBean = list.get(position)
        // The avatar value and R.mipmap.ic_header are both handed to Util.loadServiceRoundImg,
        // which draws the round head image.
        Util.loadServiceRoundImg(holder.head!!, staffBean.avatar, R.mipmap.ic_header)
        holder.mobile!!.text = staffBean.mobile
        holder.name!!.text = staffBean.nickname
        // count is joined as text with the "权限" suffix, so a count of "3" shows as "3权限".
        holder.size!!.text = staffBean.count + "权限"
        // The isInitialized check keeps a tap from throwing UninitializedPropertyAccessException
        // while no listener has been assigned.
        holder.root!!.setOnClickListener { if (this::listener.isInitialized) listener.onStaff(staffBean.staff_id, staffBean.staff_uid) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Views are looked up once per inflated row and reused on every rebind, which is why binding
     * dereferences them with !!.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var head: ImageView? = itemView.findViewById(R.id.iv_head)
        var name: TextView? = itemView.findViewById(R.id.tv_name)
        var size: TextView? = itemView.findViewById(R.id.tv_size)
        var mobile: TextView? = itemView.findViewById(R.id.tv_mobile)
        var root: FrameLayout? = itemView.findViewById(R.id.fl_root)

    }
}
