/*
 * Shows the password-change screen with a fixed title and a back control that closes it; it reads
 * no intent data, and its showSuccess does nothing.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class ModifyPwdActivity : BaseActivity() {
    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle).text = "修改密码"
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
    }

    override fun getLayoutId(): Int =
        R.layout.activity_modify_pwd

    override fun showSuccess(msg: String) {
    }
}
