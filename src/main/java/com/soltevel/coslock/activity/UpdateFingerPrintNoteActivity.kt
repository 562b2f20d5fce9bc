/*
 * Screen that shows the fingerprint update note: it inflates its own layout and sets the title
 * from the update_note string resource. It reads nothing from the launching Intent.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class UpdateFingerPrintNoteActivity : BaseActivity() {

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_update_finger_print_note
    }

    override fun initView() {
        var tv_tittle = findViewById<TextView>(R.id.tv_tittle)
        tv_tittle.setText(getString(R.string.update_note))
    }

}
