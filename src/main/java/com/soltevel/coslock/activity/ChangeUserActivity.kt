/*
 * Transfers the signed-in account to another phone number, confirmed by a verification code sent
 * to that number. The get button checks the number, starts a 60-second countdown and asks
 * RegisterFindPswdPresenter to send the code. The confirm button checks both fields again and
 * passes the stored user id, number and code to CancelPresenter.changeUser. Success arrives
 * through showSuccess, which closes every activity and forces a new login. Failures are shown as
 * toasts.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CancelPresenter
import com.soltevel.coslock.mvp.presenter.RegisterFindPswdPresenter
import com.soltevel.coslock.mvp.view.CancelView
import com.soltevel.coslock.mvp.view.RegistFindPswdView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util

class ChangeUserActivity : BaseActivity(), RegistFindPswdView.View, CancelView.View {


    /**
     * Read from UserPreference in initView, with 0 when no id is stored.
     */
    var uid: Int = 0
    val presenter: RegisterFindPswdPresenter by lazy { RegisterFindPswdPresenter() }
    val presenter2: CancelPresenter by lazy { CancelPresenter() }
    private var timer: CountDownTimer? = null

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_change_user
    }


    override fun initView() {
        val view = findViewById<View>(R.id.naviView)
        extendView(view)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_title).text = "转移账号"
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.bt_get).setOnClickListener {
            val mail = findViewById<EditText>(R.id.ed_mail).text.toString()
            // Unlike the cancel screen, only a phone number is accepted here; empty or non-phone
            // input shows a hard-coded toast and stops.
            if (Util.isEmpty(mail) || !PhoneUtil.isPhone(mail)) {
                Toast.makeText(this, "请输入对方手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The countdown starts before the request is made and does not depend on its outcome.
            showWait()
            presenter.sendCode(mail)
        }
        findViewById<TextView>(R.id.bt_cp).setOnClickListener {
            val mail = findViewById<EditText>(R.id.ed_mail).text.toString()
            val code = findViewById<EditText>(R.id.ed_code).text.toString()
            // The number is checked again because the field may have changed since the code was
            // sent.
            if (Util.isEmpty(mail) || !PhoneUtil.isPhone(mail)) {
                Toast.makeText(this, "请输入对方手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            presenter2.changeUser(uid, mail, code)
        }
    }

    override fun showUserInfo(info: UserInfo) {
    }

    /**
     * This is the completion path for a transfer; cancelSuccess is left empty. The !! throws if
     * MyApp.instance is null.
     */
    override fun showSuccess(msg: String) {
        MyApp.instance!!.finishAllActivityAndReLogin()
    }

    override fun showCode(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                .show()
    }


    private fun showWait() {
        // 60020 ms with 1000 ms ticks makes the first tick show "60 s"; the button stays
        // unclickable until onFinish.
        timer = object : CountDownTimer(60020, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.bt_get).text = getString(R.string.get_password)
                findViewById<TextView>(R.id.bt_get).isClickable = true
            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.bt_get).text = (millisUntilFinished / 1000).toString() + " s"
                findViewById<TextView>(R.id.bt_get).isClickable = false
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelling here stops ticks from touching the views of a destroyed activity.
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    override fun cancelSuccess() {
    }

    override fun codeSuccess() {
    }


}
