/*
 * Fingerprint management screen: its back button closes it, its add button opens
 * FingerSetActivity, and it holds no list, no presenter and no handling in showSuccess.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import kotlinx.android.synthetic.main.activity_finger.*

class FingerActivity: BaseActivity() {
    override fun getLayoutId(): Int
        = R.layout.activity_finger
    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.finger_manage)

        iv_back.setOnClickListener { finish() }

        iv_add.setOnClickListener {
            goPage(FingerSetActivity::class.java)
        }
    }

    override fun showSuccess(msg: String) {
    }
}
