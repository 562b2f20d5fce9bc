/*
 * Shows one web page, named by the "url" intent extra, in a WebView with JavaScript and DOM
 * storage on and file access off. The title bar follows the page's title, and the back icon
 * finishes the activity.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity

class WebActivity : BaseActivity() {
    var url: String? = ""
    override fun getLayoutId(): Int {
        return  R.layout.activity_web
    }

    override fun initIntentData(intent: Intent) {
            url = intent.getStringExtra("url")
    }

    override fun showSuccess(msg: String) {
    }

    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)

        val iv = findViewById<ImageView>(R.id.iv_back)
        iv.setOnClickListener { finish() }

        val settings: WebSettings = findViewById<WebView>(R.id.web).settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.savePassword = false
        // 安全性加固
        findViewById<WebView>(R.id.web).removeJavascriptInterface("searchBoxJavaBridge_")
        findViewById<WebView>(R.id.web).removeJavascriptInterface("accessibility")
        findViewById<WebView>(R.id.web).removeJavascriptInterface("accessibilityTraversal")

        // url is set only in initIntentData; if the extra is missing it is null and the !! throws
        // here.
        findViewById<WebView>(R.id.web).loadUrl(url!!)

        // Keeps tv_title in step with each title the page reports while it loads. The two lines
        // below only copy whatever title the WebView holds at this moment.
        findViewById<WebView>(R.id.web).webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                findViewById<TextView>(R.id.tv_title).text = title
            }
        }

        val title=findViewById<WebView>(R.id.web).title
        findViewById<TextView>(R.id.tv_title).text = title
    }

}
