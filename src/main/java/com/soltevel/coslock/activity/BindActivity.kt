/*
 * Lets a user who arrives with nick, avatar and id extras bind a phone number or mail address to
 * that identity. The get-code button asks RegisterFindPswdPresenter to send a verification code
 * and starts a 60-second countdown. The bind button then sends the phone, code and extras to
 * BindPresenter.bindWx. A returned UserInfo is written into UserPreference before MainActivity
 * opens. Both presenters are attached in initView, before any click handler can call them, and the
 * countdown is cancelled in onDestroy.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.BindPresenter
import com.soltevel.coslock.mvp.presenter.RegisterFindPswdPresenter
import com.soltevel.coslock.mvp.view.BindView
import com.soltevel.coslock.mvp.view.RegistFindPswdView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util

class BindActivity : BaseActivity(), RegistFindPswdView.View, BindView.View {
    override fun getLayoutId() =R.layout.activity_bind

    /**
     * Phone and code are read from the text fields again on every click, not as the user types.
     */
    var phone: String? = ""
    var code: String? = ""

    var nickname: String? = ""
    var avatar: String? = ""
    var id: String? = ""

    /**
     * Fills the values sent later with bindWx, taken from the extras named nick, avatar and id.
     */
    override fun initIntentData(intent: Intent) {
        nickname = intent.getStringExtra("nick")
        avatar = intent.getStringExtra("avatar")
        id = intent.getStringExtra("id")
    }

    /**
     * Created lazily but first touched by attachView in initView, so both presenters are ready
     * before any handler runs.
     */
    val presenter: RegisterFindPswdPresenter by lazy { RegisterFindPswdPresenter() }

    val presenter2: BindPresenter by lazy { BindPresenter() }

    /**
     * Mirrors the agreement checkbox and starts false, so the bind request goes out only after the
     * user ticks it.
     */
    var isChecked = false

    /**
     * Kept so that onDestroy can stop a countdown that is still running.
     */
    private var timer: CountDownTimer? = null

    override fun initView() {
        var navibar: View = findViewById(R.id.naviView)
        extendView(navibar)
        presenter.attachView(this)
        presenter2.attachView(this)
        val title = findViewById<TextView>(R.id.tv_tittle)
        title.text = "绑定手机号码"
        // The agreement sentence and the terms text are joined into one string and coloured by
        // range, black for the first part and main_color for the terms. Span ends are exclusive,
        // so a 10-character start and 6-character terms give ranges 0..10 and 10..16.
        val startContent = getString(R.string.i_agress)
        val priviacyTxt = getString(R.string.terms)
        val privacyContent = startContent + priviacyTxt
        val contentLength = startContent.length
        val privacyLength = startContent.length + priviacyTxt.length
        val ssb = SpannableStringBuilder(privacyContent)  //装载了spanable对象
        val colorContent = ForegroundColorSpan(Color.BLACK) //选中字体的颜色
        ssb.setSpan(colorContent, 0, contentLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)//将其放入ssb对象中
        val colorPrivacy = ForegroundColorSpan(resources.getColor(R.color.main_color)) //选中字体的颜色
        ssb.setSpan(colorPrivacy, contentLength, privacyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)//将其放入ssb对象中

        val privacy = findViewById<TextView>(R.id.tv_privacy)
        privacy.text = ssb
        val checkBox = findViewById<CheckBox>(R.id.checkbox)
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            this.isChecked = isChecked
        }
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        // The checks run in order: empty phone, then empty code, then the checkbox. Each failure
        // shows a toast and stops the handler. The phone format is checked only in the get-code
        // handler, not here.
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).text.toString()
            code = findViewById<EditText>(R.id.et_code).text.toString()
            if (Util.isEmpty(phone)) {
                val msg = getString(R.string.plz_input_correct_tel_or_mail)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(code)) {
                val msg = getString(R.string.plz_input_code)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isChecked) {
                closeKeyBord(findViewById<EditText>(R.id.et_phone), this)
                closeKeyBord(findViewById<EditText>(R.id.et_code), this)
                // The keyboard is hidden before the request, and the result arrives through
                // showUserInfo or showError.
                presenter2.bindWx(phone!!, nickname!!, code!!,avatar!!,id!!)
            } else {
                val msg = getString(R.string.checl_to_accept)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            val action = Intent()
            action.action = "android.intent.action.VIEW"
            // Chooses the Chinese or English privacy address from Util.isChinese and opens it with
            // a VIEW intent.
            val uri = if (Util.isChinese(this)) Uri.parse(Constants.PRIVACY_ADDRESS)
            else Uri.parse(Constants.PRIVACY_ADDRESS_EN)
            action.data = uri
            startActivity(action)
        }
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).text.toString()
            if (Util.isEmpty(phone)) {
                val msg = getString(R.string.plz_input_correct_tel_or_mail)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The mail check runs before the phone check, so input that passes isMail goes to
            // sendMailCode. Input matching neither format gets a toast and starts no countdown.
            // The countdown starts before the request is sent, so it runs even if the send fails.
            if (PhoneUtil.isMail(phone!!)) {
                //邮箱
                showWait()
                presenter.sendMailCode(phone!!)
            } else if (PhoneUtil.isPhone(phone!!)) {
                //手机
                showWait()
                presenter.sendCode(phone!!)
            } else {
                val msg = getString(R.string.plz_input_correct_tel_or_mail)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * These callbacks are empty; of the view callbacks, only showUserInfo and showError act.
     */
    override fun showSuccess(msg: String) {
    }

    override fun showCode(msg: String) {
    }

    override fun codeSuccess() {
    }

    override fun showUserInfo(userInfo: UserInfo) {
        UserPreference.putInt(UserPreference.USERID, userInfo.uid.toInt())
        UserPreference.putString(UserPreference.MOBILE, userInfo.mobile)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        // KEY stores an MD5 of open_id, "____" and uid joined together; for example, open_id abc
        // and uid 7 hash the string abc____7.
        val key = Util.encodeMd5(userInfo.open_id + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.KEY, key)
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.REALNAME, userInfo.user_name)
        UserPreference.putString(UserPreference.TOKEN, userInfo.token)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        UserPreference.putInt(UserPreference.STATUS, userInfo.status)
        // DES_KEY stores an MD5 of des_key joined the same way, not the raw des_key.
        val des_key_code = Util.encodeMd5(userInfo.des_key + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.DES_KEY, des_key_code)
        // WX is set to 1 here, after the bind completes.
        UserPreference.putInt(UserPreference.WX, 1)
        finishAllActivity()
        goPage(MainActivity::class.java)
    }

    override fun bindSuccess() {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Adds a short toast to the base handling so the user sees the message.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun showWait() {
        // The timer runs 60020 ms with 1000 ms ticks, and the label uses integer division. The
        // extra 20 ms makes the first tick show 60 s rather than 59 s, since 60020 / 1000 = 60.
        // Each tick keeps the button unclickable, and onFinish restores the get_password label and
        // makes the button clickable again.
        timer = object : CountDownTimer(60020, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_get_code).text = "${millisUntilFinished / 1000} s"
                findViewById<TextView>(R.id.tv_get_code).isClickable = false
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tv_get_code).text = getString(R.string.get_password)
                findViewById<TextView>(R.id.tv_get_code).isClickable = true
            }
        }.start()
    }

    override fun onDestroy() {
        // The timer is cancelled before super.onDestroy so no later tick touches the views of a
        // destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

}
