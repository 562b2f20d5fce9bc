/*
 * Runs a two-step SMS login in which one text field first takes an 11-digit phone number, for
 * which the presenter sends a code, and then takes that code for login. The phone and code fields
 * hold which step the screen is in. shouCode switches the field to code entry, and showError rolls
 * the state back. showUserInfo saves the returned profile and opens MainActivity.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LoginPresenter
import com.soltevel.coslock.mvp.view.LoginView
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.base.BaseActivity
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() , LoginView.View{
    // Saves the profile into UserPreference before closing, so MainActivity can read it from
    // there.
    override fun showUserInfo(userInfo: UserInfo) {
        UserPreference.putInt(UserPreference.USERID, userInfo.uid.toInt())
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        UserPreference.putString(UserPreference.MOBILE, userInfo.mobile)
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.REALNAME, userInfo.user_name)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        UserPreference.putInt(UserPreference.STATUS, userInfo.status)
        UserPreference.putString(UserPreference.TOKEN, userInfo.token)
        // The stored DES_KEY is an MD5 of des_key, four underscores and uid, not the raw key.
        UserPreference.putString(UserPreference.DES_KEY, Util.encodeMd5(userInfo.des_key + "____" + userInfo.uid))
        finish()
        goPage(MainActivity::class.java)
    }

    override fun shouCode(code: String) {
        Toast.makeText(this,"发送成功！",Toast.LENGTH_SHORT).show()
        // The phone stays set while the field is cleared, so the next click takes the code-entry
        // branch.
        et_userPhone.hint = "请输入验证码"
        et_userPhone.setText("")
        btn_login.text = "登录"
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // With no code submitted, sending the code failed, so phone is cleared to return to the phone step.
        if (Util.isEmpty(code)) phone = ""
        // The code is cleared on every error, so a failed login requires typing the code again.
        code = ""
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    // Created on first access, which is the attachView call in initView.
    val presenter: LoginPresenter by lazy { LoginPresenter() }
    override fun initIntentData(intent: Intent) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.log_in)
        rl_back.setOnClickListener { finish() }
        btn_login.setOnClickListener {
            // The same field first takes the phone number, then the verification code
            if(!Util.isEmpty(et_userPhone.text.toString()) && Util.isEmpty(phone)) {
                phone = et_userPhone.text.toString()
                // Only the length is checked: a 10-digit entry resets phone and shows the format
                // toast without sending anything.
                if(phone.length != 11) {
                    phone = ""
                    Toast.makeText(this,"请输入正确格式手机号码！",Toast.LENGTH_SHORT).show()
                }
                else{
                    presenter.sendCode(phone)
                }
            }else{
                if(Util.isEmpty(phone)) Toast.makeText(this,"请输入手机号码！",Toast.LENGTH_SHORT).show()
                else if(Util.isEmpty(et_userPhone.text.toString())){
                    et_userPhone.hint = "请输入验证码"
                    et_userPhone.setText("")
                    Toast.makeText(this,"请输入验证码！",Toast.LENGTH_SHORT).show()
                }else{
                    code = et_userPhone.text.toString()
                    presenter.login(phone,code)
                }
            }
        }
    }

    // Empty means the screen is still on the phone step; non-empty means it is on the code step.
    var phone: String = ""
    var code: String = ""
}
