/*
 * Shows the about screen, with a title, a version label and three rows that each open WebActivity
 * with a "url" string in the bundle. Two rows pick between a Chinese and an English address
 * through Util.isChinese, and the website row always uses Constants.GW.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.Util

class AboutUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
       val naviView =  findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.about_us)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The label is the version string resource followed directly by the literal number.
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.version)+"1.3.4"
        findViewById<FrameLayout>(R.id.fl_gw).setOnClickListener {
            val bundle =Bundle()
            bundle.putString("url",Constants.GW)
            goPage(WebActivity::class.java,bundle)
        }

        findViewById<FrameLayout>(R.id.fl_term).setOnClickListener {
            val bundle =Bundle()
            // A Chinese locale gets PRIVACY_ADDRESS, and any other locale gets PRIVACY_ADDRESS_EN.
            bundle.putString("url",if(Util.isChinese(this)) Constants.PRIVACY_ADDRESS else Constants.PRIVACY_ADDRESS_EN)
            goPage(WebActivity::class.java,bundle)
        }
        findViewById<FrameLayout>(R.id.fl_UG).setOnClickListener {
            val bundle =Bundle()
            bundle.putString("url",if(Util.isChinese(this)) Constants.USER_AGREEMENT else Constants.USER_AGREEMENT_EN)
            goPage(WebActivity::class.java,bundle)
        }
    }

    /**
     * Left empty, so a success message causes no action on this screen.
     */
    override fun showSuccess(msg: String) {

    }
}
