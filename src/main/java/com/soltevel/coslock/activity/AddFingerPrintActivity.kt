/*
 * Sets the screen title for the fingerprint-adding layout; it handles no intent data and no
 * actions beyond that.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class AddFingerPrintActivity : BaseActivity() {
  
    override fun getLayoutId(): Int {
        return R.layout.activity_add_finger_print
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_tittle)
            .setText(getString(R.string.add_finger_print))
    }

    override fun showSuccess(msg: String) {
    }
}
