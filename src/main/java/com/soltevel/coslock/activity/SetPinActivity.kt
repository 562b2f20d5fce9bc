/*
 * Shows the set-PIN layout with a fixed title and nothing more: it takes no intent data and sets
 * up no listeners.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class SetPinActivity : BaseActivity() {
    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title)!!.text = "设置密码"

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_set_pin
    }
}
