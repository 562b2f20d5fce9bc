/*
 * Binds an email address to the user with a code sent to that address. The get button checks the
 * address with PhoneUtil.isMail, asks the presenter to send a code, and starts a countdown that
 * shows the seconds left and blocks repeat taps. The confirm button checks the address again and
 * requires a non-empty code, then calls updateEmail. updateSuccess closes the screen, and
 * onDestroy cancels any running countdown.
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
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util

class EmilSetActivity : BaseActivity(),EmailView.View {
    override fun getLayoutId(): Int {
        return R.layout.activity_email_set
    }

    override fun initIntentData(intent: Intent) {
    }

    val presenter by lazy { EmailPresenter() }
    var uid = 0
    /**
     * The timer is held so onDestroy can cancel it. Each valid tap creates a new one.
     */
    private var timer: CountDownTimer? = null
    override fun initView() {
        presenter.attachView(this)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.email)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener{ finish()}

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.bt_get).setOnClickListener {
            val email = findViewById<EditText>(R.id.ed_mail).text.toString()
            if (PhoneUtil.isMail(email)) {
                presenter.sendEmail(uid, email)
                // Starts right after the request, without waiting for its result. 60020 ms at 1000
                // ms steps makes the first tick read 60020 / 1000 = 60 s rather than 59 s.
                timer = object : CountDownTimer(60020, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        findViewById<TextView>(R.id.bt_get).text = (millisUntilFinished / 1000).toString() + " s"
                        // Clickability is cleared on each tick, and onFinish restores the button's
                        // label and clickability.
                        findViewById<TextView>(R.id.bt_get).setClickable(false)
                    }

                    override fun onFinish() {
                        findViewById<TextView>(R.id.bt_get).text = getString(R.string.get_password)
                        findViewById<TextView>(R.id.bt_get).setClickable(true)
                    }
                }.start()
            } else {
                val toast = Toast.makeText(this, getString(R.string.input_corret_mail), Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        findViewById<TextView>(R.id.bt_cp).setOnClickListener {
            val email = findViewById<EditText>(R.id.ed_mail).text.toString()
            // The address is checked again because the field may have changed after the code was
            // sent. The code is only checked for being non-empty.
            if (PhoneUtil.isMail(email)) {
                val code = findViewById<EditText>(R.id.ed_code).text.toString()
                if (!Util.isEmpty(code)) {
                    presenter.updateEmail(uid, email, code)
                } else {
                    val toast = Toast.makeText(this, getString(R.string.plz_input_code), Toast.LENGTH_SHORT)
                    toast.show()
                }
            } else {
                val toast = Toast.makeText(this, getString(R.string.input_corret_mail), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    /**
     * Nothing is needed here because the countdown already started at the tap.
     */
    override fun sendSuccess() {
    }

    override fun updateSuccess() {
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Cancelling before super stops later ticks from touching the views of a destroyed activity.
     */
    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }
}
