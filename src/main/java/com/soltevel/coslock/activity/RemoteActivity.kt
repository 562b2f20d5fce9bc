package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.RemotePresenter
import com.soltevel.coslock.mvp.view.RemoteView
import com.soltevel.coslock.utils.Util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Remote open of a Wi-Fi lock ("lock" = lock id, "mac" = its MAC). setTime sends the remote-open
 * command stamped with the current time; the lock runs it when it next goes online, so the result
 * is polled with getOpenResult ("1" = opened) every 3 s for at most 30 s, the same limit the
 * other remote opens use. getTime shows the time of the last command.
 */
class RemoteActivity : BaseActivity(), RemoteView.View {
    var uid = 0
    var lock_id = 0
    private var mac: String? = ""
    private var openTime = ""
    private var pollCount = 0
    private var isWaiting = false

    val presenter by lazy {
        RemotePresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_remote
    }

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock", 0)
        mac = intent.getStringExtra("mac")
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle).text = "远程开锁"
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.tv_mac).text = mac

        findViewById<TextView>(R.id.tv_open).setOnClickListener {
            if (isWaiting) {
                return@setOnClickListener
            }
            openTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            showProgressDialog("")
            presenter.setTime(uid, lock_id, openTime)
        }
        presenter.getTime(uid, lock_id)
    }

    override fun showTime(open_time: String) {
        findViewById<TextView>(R.id.tv_time).text = open_time
    }

    /**
     * The command was accepted; polling starts.
     */
    override fun showSuccess(msg: String) {
        findViewById<TextView>(R.id.tv_time).text = openTime
        findViewById<TextView>(R.id.tv_result).text = "等待门锁响应"
        isWaiting = true
        pollCount = 0
        poll()
    }

    private fun poll() {
        findViewById<TextView>(R.id.tv_open).postDelayed({
            if (isWaiting && !isFinishing) {
                presenter.getOpenResult(uid, lock_id)
            }
        }, 3000L)
    }

    override fun showResult(result: String) {
        if (!isWaiting) {
            return
        }
        if (result == "1") {
            isWaiting = false
            cancelProgressDialog()
            findViewById<TextView>(R.id.tv_result).text = "开锁成功"
            Toast.makeText(this, "开锁成功", Toast.LENGTH_SHORT).show()
        } else if (++pollCount < 10) {
            poll()
        } else {
            isWaiting = false
            cancelProgressDialog()
            findViewById<TextView>(R.id.tv_result).text = "开锁失败"
            showRemoteDialog()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        isWaiting = false
        cancelProgressDialog()
        if (!Util.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
