/*
 * Screen for changing the PIN: it inflates its layout and sets the title to a fixed Chinese label
 * meaning "change password". It ignores the launching Intent.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class UpdatePinActivity : BaseActivity() {

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_update_pin
    }

    override fun initView() {
        var tv_title = findViewById<TextView>(R.id.tv_title)!!
        tv_title.setText("修改密码")
    }

}
