/*
 * Shows the PIN layout and sets only its title, using a fixed literal rather than a string
 * resource; no input handling exists here.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class AddPinUserActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_set_pin
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_tittle).text = "添加密码"
    }
}
