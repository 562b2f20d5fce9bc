/*
 * Displays the anti-fake check layout unchanged, ignoring intent data and doing no view setup, so
 * the screen is only what the layout defines.
 */
package com.soltevel.coslock.activity

import android.content.Intent

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class AntiFakeCheckActivity:BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_anti_fake_check
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {

    }
}
