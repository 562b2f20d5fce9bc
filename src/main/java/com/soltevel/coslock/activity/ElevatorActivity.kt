/*
 * Shows the elevator layout with its title from a string resource. The back icon closes the
 * screen, and the navigation view is handed to the base class's extendView.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class ElevatorActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_elevator
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = this.getString(R.string.evevator)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this.finish()
        }
        val nav = findViewById<View>(R.id.naviView)
        this.extendView(nav)
    }
}
