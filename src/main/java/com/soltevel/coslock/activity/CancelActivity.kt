/*
 * Lets the signed-in user cancel their account after proving control of a phone number or email
 * address. The user types one value into a single field, and the get button sends a verification
 * code: an email address goes to EmailPresenter and a phone number goes to
 * RegisterFindPswdPresenter. A 60-second countdown then blocks the button. The confirm button
 * passes the stored user id, the typed value and the code to CancelPresenter. On cancelSuccess the
 * stored preferences are wiped and the app returns to the login screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CancelPresenter
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.presenter.RegisterFindPswdPresenter
import com.soltevel.coslock.mvp.view.CancelView
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.mvp.view.RegistFindPswdView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util

class CancelActivity : BaseActivity(), EmailView.View, RegistFindPswdView.View,CancelView.View{
    /**
     * Read from UserPreference in initView, with 0 when no id is stored, and sent unchanged with
     * every email and cancel request.
     */
    var uid: Int = 0
    val presenter: EmailPresenter by lazy { EmailPresenter() }
    val presenter1: RegisterFindPswdPresenter by lazy { RegisterFindPswdPresenter() }
    val presenter2: CancelPresenter by lazy { CancelPresenter() }
    /**
     * Kept in a field so onDestroy can stop the countdown.
     */
    private var timer: CountDownTimer? = null

    override fun initIntentData(intent: Intent) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_cancel
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.cancel_account)
        // All three presenters are attached before any click listener exists, so their callbacks
        // can reach this activity.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.bt_get).setOnClickListener {
            var name = findViewById<EditText>(R.id.ed_mail).text.toString()
            // The two ifs below are independent, so a value matching both patterns would trigger
            // both sends.
            if (!PhoneUtil.isMail(name) && !PhoneUtil.isPhone(name)) {
                Toast.makeText(this, getString(R.string.plz_input_correct_tel_or_mail), Toast.LENGTH_SHORT)
                        .show()
            } else {
                if (PhoneUtil.isMail(name)) {
                    presenter.sendEmail(uid, name)
                }
                if (PhoneUtil.isPhone(name)) {
                    presenter1.sendCode(name)
                }
                // The extra 20 ms lets the first tick show "60 s", since 60020 / 1000 = 60 by
                // integer division. The countdown starts whether or not the send later succeeds.
                timer = object : CountDownTimer(60020, 1000) {
                    override fun onFinish() {
                        // After the countdown the label is restored and the button accepts clicks
                        // again.
                        findViewById<TextView>(R.id.bt_get).text = getString(R.string.get_password)
                        findViewById<TextView>(R.id.bt_get).isClickable = true
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // For example, 59500 ms remaining shows "59 s".
                        findViewById<TextView>(R.id.bt_get).text = (millisUntilFinished / 1000).toString() + " s"
                        findViewById<TextView>(R.id.bt_get).isClickable = false

                    }
                }.start()
            }
        }
        findViewById<TextView>(R.id.bt_cp).setOnClickListener {
            var name = findViewById<EditText>(R.id.ed_mail).text.toString()
            val code = findViewById<EditText>(R.id.ed_code).text.toString()
            // Only emptiness is checked here; the phone/email format is checked only on the get
            // button.
            if (Util.isEmpty(name)) {
                Toast.makeText(this, getString(R.string.login_input_name), Toast.LENGTH_SHORT)
                        .show()
            } else {
                if (Util.isEmpty(code)) {
                    Toast.makeText(this, getString(R.string.plz_input_code), Toast.LENGTH_SHORT)
                            .show()
                } else {
                    presenter2.cancel(uid, name, code)
                }
            }
        }
    }

    override fun showUserInfo(info: UserInfo) {
    }

    override fun showSuccess(msg: String) {
    }

    override fun showCode(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * Preferences are cleared before the activities are finished and the login page is opened, so
     * no saved user id or session data carries over.
     */
    override fun cancelSuccess() {
        UserPreference.deleteSharePreferences()
        finishAllActivity()
        goPage(PswdLoginActivity::class.java)
    }

    override fun updateSuccess() {
    }

    override fun sendSuccess() {
    }

    override fun codeSuccess() {
    }

    override fun onDestroy() {
        // Stops ticks from updating views of an activity that is being destroyed.
        timer?.cancel()
        timer = null
        super.onDestroy()
    }


}
