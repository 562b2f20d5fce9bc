/*
 * Shows the error layout and sets its title to a fixed literal, not a string resource. Tapping the
 * back row closes the screen; intent data is ignored.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class ErrorActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_error
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_tittle).text = "添加用戶"
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            this.finish()
        }
    }
}
