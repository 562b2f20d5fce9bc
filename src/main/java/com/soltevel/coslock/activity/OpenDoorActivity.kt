/*
 * Shows the portal screen layout with its title taken from the portal string, and closes when the
 * back icon is tapped; it reads nothing from its intent.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class OpenDoorActivity : BaseActivity() {

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_open_door
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title)!!.text = getString(R.string.portal)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        extendView(findViewById(R.id.naviView))
    }
}
