/*
 * Sets up a fingerprint authorization screen with two toggle tabs, tv_forever for permanent and
 * tv_limit for time-limited. Selecting one tab gives it white text on main_color, turns the other
 * black on grey, and hides or shows the fl_from and fl_to time rows. Nothing is selected in
 * initView, so the initial tab styling and row visibility come from the layout.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import kotlinx.android.synthetic.main.activity_finger_set.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class FingerSetActivity: BaseActivity() {
    override fun getLayoutId(): Int
        = R.layout.activity_finger_set
    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        // The title is a literal string here, whereas FingerActivity loads its title from a string
        // resource.
        tv_tittle.text="远程指纹授权"
        tv_forever.setOnClickListener { showForever() }
        tv_limit.setOnClickListener { showLimit() }
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * 显示永久授权
     */
    fun showForever(){
        tv_forever.textColorResource = R.color.white
        tv_forever.backgroundResource = R.color.main_color
        tv_limit.textColorResource = R.color.black
        tv_limit.backgroundResource = R.color.text_color4_dd
        showNoTime()
    }

    /**
     * 显示限时授权
     */
    fun showLimit(){
        tv_limit.textColorResource = R.color.white
        tv_limit.backgroundResource = R.color.main_color
        tv_forever.textColorResource = R.color.black
        tv_forever.backgroundResource = R.color.text_color4_dd
        showTime()
    }
    /**
     * 显示时间选择界面
     */
    fun showTime() {
        fl_from.visibility= View.VISIBLE
        fl_to.visibility= View.VISIBLE
    }

    /**
     * 隐藏时间选择界面
     */
    fun showNoTime() {
        // GONE rather than INVISIBLE, so the hidden time rows take up no space in the layout.
        fl_from.visibility= View.GONE
        fl_to.visibility= View.GONE
    }
}
