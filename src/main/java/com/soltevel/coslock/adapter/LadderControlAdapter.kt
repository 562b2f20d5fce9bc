/*
 * Shows floors as round buttons whose text colour and background follow each floor's availability
 * and chosen state, and can swap one row's number for a spinning load icon. showLoading and
 * endLoading set the shared loadingPosition and redraw only that row. While any row is loading,
 * taps and long presses on every row are ignored. Each accepted tap or long press sends the row
 * position to the listener.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.LadderControlHolder
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil

import org.jetbrains.anko.setTextColorResource

class LadderControlAdapter(var context: Context, var list: List<LadderControlHolder>) : RecyclerView.Adapter<LadderControlAdapter.MyHolder>() {

    /**
     * Must be set through setListener before an available row is tapped, or reading this lateinit
     * property throws.
     */
    private lateinit var listener: LadderChooseListener
    fun setListener(listener: LadderChooseListener) { this.listener = listener }

    // loadingPosition = -1表示不在加载动画
    var loadingPosition: Int = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val service = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = service.inflate(R.layout.item_adapter_ladder_control, parent,false)
        return MyHolder(view)
    }

    /**
     * Rebinds just this row, which then shows the spinner because its position equals
     * loadingPosition.
     */
    fun showLoading(position: Int) {
        loadingPosition = position
        notifyItemChanged(position)
    }
    /**
     * Resets to -1 whatever position is passed, but redraws only that row, so pass the position
     * that was given to showLoading.
     */
    fun endLoading(position: Int) {
        loadingPosition = -1
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = list[position]

        // 设置条目高度为48dp
        val headViewParams = holder.itemView.layoutParams
        // The height is set on every bind and replaces the height from the inflated layout.
        headViewParams.height = AndroidSizeUtil.dp2px(context, 48f)
        holder.itemView.layoutParams = headViewParams

        // 显示楼层
        holder.ladder.text = data.floor.toString()

        // 根据状态设置颜色和背景色
        holder.ladder.setTextColorResource(if (!data.isAvailable) R.color.text_color4_dd
            else if (data.isChoose) R.color.white
            else R.color.text_color1_10
        )

        holder.bg.setBackgroundResource(if (!data.isAvailable) R.drawable.shape_circle__stroke_grey_ddd_soild_tra
            else if (data.isChoose) R.drawable.shape_circle_blue
            else R.drawable.shape_circle__stroke_grey_bbb_soild_tra
        )

        LogUtil.i("api","po == "+ loadingPosition +" --- "+position)
        // INVISIBLE rather than GONE keeps the number's space, so the circle does not change size
        // while the spinner shows.
        if (loadingPosition == position) {
            holder.load.visibility = View.VISIBLE
            holder.ladder.visibility = View.INVISIBLE
            val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate)
            holder.load.startAnimation(rotateAnimation)
        } else {
            // Holders are reused, so one that showed the spinner for another row must have its
            // animation stopped here.
            holder.load.clearAnimation()
            holder.ladder.visibility = View.VISIBLE
            holder.load.visibility = View.INVISIBLE
        }

        holder.bg.setOnClickListener {
            // loadingPosition is read when the tap happens, not at bind time, so rows bound before
            // loading started are blocked too.
            if (data.isAvailable && loadingPosition == -1) listener.onChoose(position)
        }

        holder.bg.setOnLongClickListener {
            if (data.isAvailable && loadingPosition == -1) listener.onLongClick(position)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }

    }
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var bg = view.findViewById<FrameLayout>(R.id.fl_bg)
        var ladder = view.findViewById<TextView>(R.id.tv_ladder)
        var load = view.findViewById<ImageView>(R.id.iv_load)
    }

    interface LadderChooseListener {
        // 点击事件
        fun onChoose(position: Int)

        // 长按事件
        fun onLongClick(position: Int)
    }

}
