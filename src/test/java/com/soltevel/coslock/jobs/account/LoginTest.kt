/*
 * Checks the two login screens against the test backend. PswdLoginActivity sends mobile and
 * password to loginByPass. LoginActivity reuses one field, first for the phone and then for the
 * SMS code. Success paths assert the request fields, the user id and token stored in
 * UserPreference, and MainActivity following. Failure paths assert the toast and that USERID stays
 * 0.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.LoginActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.activity.RegisterFindPswdActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Logging in: by password, by SMS code (the orphan LoginActivity), and the links of the login screen. */
class LoginTest : AppTest() {

    private fun loginScreen() = Screens.start(Intent(Screens.app, PswdLoginActivity::class.java))

    @Test
    fun passwordLoginStoresTheUserAndGoesHome() {
        // The reply adds des_key to the user JSON; the stored DES_KEY is derived from it together
        // with the user id.
        backend.reply("loginByPass", Acct.user(more = ""","des_key":"k3y""""))
        val login = loginScreen()
        login.type(R.id.et_phone, "13800000000")
        login.type(R.id.et_paswd, "secret1")
        // Ticking the checkbox accepts the terms; without it the login is refused, as the next
        // test shows.
        login.click(R.id.checkbox)
        login.click(R.id.btn_login)

        val sent = Acct.sent(awaitRequest("loginByPass"))
        assertEquals("13800000000", sent["mobile"].asString)
        assertEquals("secret1", sent["password"].asString)
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
        assertEquals("t0k3n", UserPreference.getString(UserPreference.TOKEN, ""))
        // the key is built from the des_key the server gave
        assertEquals(Util.encodeMd5("k3y____12"), UserPreference.getString(UserPreference.DES_KEY, ""))
        // The password is not kept after login: PSWD reads as empty.
        assertEquals("", UserPreference.getString(UserPreference.PSWD, ""))
        assertEquals(MainActivity::class.java, Screens.follow(login)!!.javaClass)
    }

    @Test
    fun passwordLoginChecksItsFieldsTheTermsAndTheServerAnswer() {
        val login = loginScreen()
        // Validation runs in order: empty id, then a malformed number, then a missing password. A
        // seven-digit number is refused, while both mail addresses pass on to the password check.
        login.click(R.id.btn_login)
        assertEquals(login.getString(R.string.plz_input_tel_or_mail), lastToast())
        login.type(R.id.et_phone, "1380000")
        login.click(R.id.btn_login)
        assertEquals(login.getString(R.string.plz_input_correct_tel_or_mail), lastToast())
        login.type(R.id.et_phone, "a@b.cn")
        login.click(R.id.btn_login)
        assertEquals(login.getString(R.string.plz_input_pwd), lastToast())
        login.type(R.id.et_phone, "li.na@mail.example.com.cn")
        login.click(R.id.btn_login)
        assertEquals(login.getString(R.string.plz_input_pwd), lastToast())
        login.type(R.id.et_paswd, "secret1")
        login.click(R.id.btn_login)
        // The unticked terms are checked last; the idle then makes sure no loginByPass request
        // went out.
        assertEquals(login.getString(R.string.checl_to_accept), lastToast())
        Screens.idle()
        assertNull(backend.last("loginByPass"))

        // With the terms ticked the request is sent; refuseLogin makes the server answer with an
        // error message, which is toasted, and no user id is stored.
        Acct.refuseLogin(backend, "loginByPass", "密码错误")
        login.click(R.id.checkbox)
        login.click(R.id.btn_login)
        awaitRequest("loginByPass")
        assertEquals("密码错误", lastToast())
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
    }

    @Test
    fun theLoginScreenOpensRegistrationAndThePrivacyPolicy() {
        val login = loginScreen()
        login.click(R.id.ll_registFindPswd)
        assertEquals(RegisterFindPswdActivity::class.java.name, Acct.started(login)!!.component!!.className)
        // The privacy link opens a browser view on the English privacy address constant.
        login.click(R.id.tv_privacy)
        val browser = Acct.started(login)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Constants.PRIVACY_ADDRESS_EN, browser.dataString)
    }

    @Test
    fun smsCodeLoginAsksTheCodeThenGoesHome() {
        // sendCode answers with an empty string. The screen toasts success and reuses et_userPhone
        // for the code, changing its hint.
        backend.reply("sendCode", "\"\"")
        backend.reply("loginByMobile", Acct.user())
        val login = Screens.start(Intent(Screens.app, LoginActivity::class.java))
        login.type(R.id.et_userPhone, "13800000000")
        login.click(R.id.btn_login)

        assertEquals("13800000000", Acct.sent(awaitRequest("sendCode"))["mobile"].asString)
        assertEquals("发送成功！", lastToast())
        assertEquals("请输入验证码", login.findViewById<TextView>(R.id.et_userPhone).hint)
        login.type(R.id.et_userPhone, "654321")
        login.click(R.id.btn_login)

        // The phone typed in the first step is still sent, along with the code typed into the same
        // field.
        val sent = awaitRequest("loginByMobile").fields
        assertEquals("13800000000", sent["mobile"])
        assertEquals("654321", sent["code"])
        assertEquals(MainActivity::class.java, Screens.follow(login)!!.javaClass)
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
    }

    @Test
    fun smsCodeLoginRefusesAShortNumberAndAWrongCode() {
        val login = Screens.start(Intent(Screens.app, LoginActivity::class.java))
        // A seven-digit number is refused before any code is requested.
        login.type(R.id.et_userPhone, "1380000")
        login.click(R.id.btn_login)
        assertEquals("请输入正确格式手机号码！", lastToast())
        Screens.idle()
        assertNull(backend.last("sendCode"))

        backend.reply("sendCode", "\"\"")
        // A raw reply with errno 1 and a message: the message is toasted, no screen follows and
        // USERID stays 0.
        backend.rawReply("loginByMobile", """{"errno":1,"errmsg":"验证码错误","statusCode":200,"data":null}""")
        login.type(R.id.et_userPhone, "13800000000")
        login.click(R.id.btn_login)
        awaitRequest("sendCode")
        login.type(R.id.et_userPhone, "000000")
        login.click(R.id.btn_login)
        awaitRequest("loginByMobile")
        assertEquals("验证码错误", lastToast())
        assertTrue(Screens.follow(login) == null)
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
    }
}
