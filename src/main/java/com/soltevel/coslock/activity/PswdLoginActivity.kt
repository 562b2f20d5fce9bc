/*
 * Runs a sign-in screen where the user logs in with a phone number or email plus a password, or
 * through WeChat authorization, and both routes are refused until the terms checkbox is ticked.
 * initView wires every listener. The password route validates input and passes it to
 * PswdLoginPresenter, whose results come back through showUserInfo, showError or showSuccess.
 * showUserInfo saves the account fields in UserPreference and opens MainActivity. The WeChat route
 * only sends an auth request, and onNewIntent later moves on to MainActivity if a non-zero user ID
 * has been stored by then.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.presenter.PswdLoginPresenter
import com.soltevel.coslock.mvp.view.LoginView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_login_paswd.*

class PswdLoginActivity : BaseActivity(), LoginView.PswdLoginView {

    override fun getLayoutId() = R.layout.activity_login_paswd

    val presenter by lazy { PswdLoginPresenter() }
    val presenter1 by lazy { EmailPresenter() }
    var phone = ""
    var pswd = ""
    // Mirrors the terms checkbox. Both login routes compare it with true, so the initial false, or
    // a null, blocks them.
    var isChecked: Boolean? = false

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        // Attached first, so the presenter's callbacks reach this activity once pswdLogin runs.
        presenter.attachView(this)
        val str = getString(R.string.i_agress)
        val str2 = getString(R.string.terms)
        val color = resources.getColor(R.color.main_color)
        val register1 = 0
        // Span bounds are end-exclusive. With a 7-character prefix and a 5-character terms string,
        // black covers [0,7) and the main colour covers [7,12).
        val register2 = str.length
        val register3 = str.length + str2.length
        val ss = SpannableStringBuilder("$str$str2")
        ss.setSpan(ForegroundColorSpan(Color.BLACK), register1, register2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(color), register2, register3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_privacy.text = ss
        // Prefills the phone field from the saved value, only when that value is non-empty.
        if (!Util.isEmpty(UserPreference.getSave(""))) {
            phone = UserPreference.getSave("").toString()
            if (!Util.isEmpty(phone)) {
                et_phone.setText(phone, TextView.BufferType.EDITABLE)
            }
        }
        iv_wx.setOnClickListener {
            if (isChecked == true) {
                MyApp.instance!!.init2()
                wxLogin()
            } else {
                Toast.makeText(this, getString(R.string.checl_to_accept), Toast.LENGTH_SHORT).show()
            }
        }
        if (!Util.isChinese(this@PswdLoginActivity)) {
            tv_hide.visibility = View.GONE
            ll_hide.visibility = View.GONE
            ll_hide1.visibility = View.GONE
        }

        btn_login.setOnClickListener {
            // Fields are re-read on every tap. The checks run in order: empty account, then bad
            // format, then empty password, then terms. The first failure shows a toast and returns
            // without calling the presenter.
            phone = et_phone.text.toString()
            pswd = et_paswd.text.toString()
            if (Util.isEmpty(phone)) {
                Toast.makeText(this@PswdLoginActivity, getString(R.string.plz_input_tel_or_mail), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Rejects the account only if PhoneUtil accepts it as neither a phone number nor an
            // email, so either form passes.
            if (!PhoneUtil.isPhone(phone) && !PhoneUtil.isMail(phone)) {
                Toast.makeText(this@PswdLoginActivity, getString(R.string.plz_input_correct_tel_or_mail), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(pswd)) {
                Toast.makeText(this@PswdLoginActivity, getString(R.string.plz_input_pwd), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isChecked == true) {
                MyApp.instance!!.init2()
                presenter.pswdLogin(phone, pswd)
            } else {
                Toast.makeText(this, getString(R.string.checl_to_accept), Toast.LENGTH_SHORT).show()
            }
        }
        ll_registFindPswd.setOnClickListener {
            goPage(RegisterFindPswdActivity::class.java)
        }
        // The lambda parameter shadows the field of the same name, hence the explicit
        // this.isChecked.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            this.isChecked = isChecked
        }
        tv_privacy.setOnClickListener {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            var uri: Uri? = null
            // Picks the Chinese or English privacy page using the same locale test that hides
            // sections above.
            uri = if (Util.isChinese(this@PswdLoginActivity)) {
                Uri.parse(Constants.PRIVACY_ADDRESS)
            } else {
                Uri.parse(Constants.PRIVACY_ADDRESS_EN)
            }
            intent.data = uri
            startActivity(intent)
        }

    }

    // Presenter success callback. KEY and DES_KEY are stored as MD5 hashes of the value joined to
    // uid with "____". For open_id "abc" and uid 7, the input is "abc____7". finish() runs before
    // goPage, so this screen leaves the back stack once MainActivity opens.
    override fun showUserInfo(userInfo: UserInfo) {
        UserPreference.putString(UserPreference.TOKEN, userInfo.token)
        UserPreference.putInt(UserPreference.USERID, userInfo.uid.toInt())
        UserPreference.putString(UserPreference.MOBILE, userInfo.mobile)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        val keyStr = Util.encodeMd5(userInfo.open_id + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.KEY, keyStr)
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.REALNAME, userInfo.user_name)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        UserPreference.putInt(UserPreference.STATUS, userInfo.status)
        val desKey = Util.encodeMd5(userInfo.des_key + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.DES_KEY, desKey)
        finish()
        goPage(MainActivity::class.java)
    }

    override fun showError(msg: String) {
        // Hides the keyboard over the password field before the error toast is shown.
        closeKeyBord(et_paswd, this@PswdLoginActivity)
        Toast.makeText(this@PswdLoginActivity, "$msg", Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this, "$msg", Toast.LENGTH_SHORT).show()
    }

    private val APP_ID = "YOUR_WECHAT_APP_ID"

    private fun wxLogin() {
        // A new API instance is created and registered on every tap, before the install check.
        var iwxapi = WXAPIFactory.createWXAPI(this, APP_ID)
        iwxapi.registerApp(APP_ID)
        if (!iwxapi.isWXAppInstalled) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        // send oauth request
        val req = SendAuth.Req()
        // Requests the user-info scope. The state value is fixed rather than generated per
        // request.
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        iwxapi.sendReq(req)
    }



    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A USERID of 0, the default, means no stored login. Any other value sends the user on to
        // MainActivity and closes this screen.
        if (UserPreference.getInt(UserPreference.USERID, 0) != 0) {
            finish()
            goPage(MainActivity::class.java)
        }
    }

}
