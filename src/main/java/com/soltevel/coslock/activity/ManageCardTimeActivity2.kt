/*
 * Lets the user choose a time for a new master card and forwards it to ManageCardAddActivity. The
 * screen opens on the current formatted date, the picker updates tv_time, and the next button
 * sends that text under the "time" key.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_manage_card_time2.*
import java.util.Date

class ManageCardTimeActivity2 : BaseActivity() {
    /**
     * Last time shown, given to the picker as its starting value.
     */
    var now = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_manage_card_time2
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun showSuccess(msg: String) {
    }

    override fun initView() {
        extendView(naviView)
        tv_tittle.text = if (Util.isChinese(this)) "添加总卡" else getString(R.string.add)
        rl_back.setOnClickListener { finish() }
        setTime()
        tv_next.setOnClickListener {
            val bundle = Bundle()
            // Slashes in the shown text become dashes before the value is passed on.
            bundle.putString("time",tv_time.text.toString().replace("/","-"))
            goPage(ManageCardAddActivity::class.java,bundle)
        }
    }

    private fun setTime() {
        now = Util.getFormatDate(Date(), 8)
        tv_time.text = now

        fl_time.setOnClickListener { Util.onHourMimuteTimePickerWithListener(this,tv_time,now,object : Util.CallbackListener{
            override fun onPick(time: Int) {
                // Ignores the int argument and reads tv_time back, so the picker reopens at the
                // time just chosen.
                now = tv_time.text.toString()
            }
        }) }
    }
}
