/*
 * Exercises the account settings screens: the voice switch and the rows that open other screens,
 * logging out through a confirm dialog, cancelling the account, and transferring it to another
 * phone. start() stores a logged-in user and a mobile number before it opens a screen, so the
 * session can be checked before and after each action through the user id in UserPreference (12
 * while logged in, 0 once ended). Backend replies are set up first, clicks trigger the requests,
 * and the tests then await the requests and read them field by field. An ended session is
 * recognised by the user id dropping to 0, the screen finishing, and wentToLogin() finding the
 * password login screen among the started intents.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AdminLocksActivity
import com.soltevel.coslock.activity.CancelActivity
import com.soltevel.coslock.activity.ChangeUserActivity
import com.soltevel.coslock.activity.EncryptActivity
import com.soltevel.coslock.activity.LoginSetActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.MakeGroupActivity
import com.soltevel.coslock.activity.MoreSettingActivity
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** More settings: voice, the rows it opens, log out, cancelling and transferring the account. */
class SettingsTest : AppTest() {

    /**
     * The mobile stored here is the one that the cancel test later expects as "mobile" in its
     * logout request.
     */
    private fun start(cls: Class<out Activity>): Activity {
        storeUser()
        UserPreference.putString(UserPreference.MOBILE, "13800000000")
        return Screens.start(Intent(Screens.app, cls))
    }

    /**
     * True if any intent started so far in the test targets PswdLoginActivity, whichever screen
     * started it.
     */
    private fun wentToLogin() = Acct.allStarted().map { it.component!!.className }.contains(PswdLoginActivity::class.java.name)

    @Test
    @Config(qualifiers = "+zh-rCN") // the account-transfer row is shown in Chinese only
    fun voicePromptsAreSwitchedAndTheRowsOpenTheirScreens() {
        // The extra JSON is appended to the stub user; encryption_num 5 is what the
        // EncryptActivity intent must later carry as "num".
        backend.reply("v2/manage/userInfo", Acct.user(more = ""","is_encryption":1,"encryption_num":5"""))
        val settings = start(MoreSettingActivity::class.java)
        awaitRequest("v2/manage/userInfo")
        val voice = settings.findViewById<Switch>(R.id.switch_voice)
        assertFalse(voice.isChecked)
        voice.performClick()
        // Each click toggles the stored VOICE value. The defaults passed to getInt (0 here, 1
        // below) differ from the expected value, so a missing key cannot make an assertion pass.
        assertEquals(1, UserPreference.getInt(UserPreference.VOICE, 0))
        voice.performClick()
        assertEquals(0, UserPreference.getInt(UserPreference.VOICE, 1))

        val rows = mapOf(R.id.fl_group to MakeGroupActivity::class.java, R.id.fl_login to LoginSetActivity::class.java,
            R.id.move to AdminLocksActivity::class.java, R.id.fl_change to ChangeUserActivity::class.java,
            R.id.fl_cancel to CancelActivity::class.java)
        // Each row's intent is checked right after its own click, so a row that opens the wrong
        // screen is pinned to that row.
        for ((row, screen) in rows) {
            settings.click(row)
            assertEquals(screen.name, Acct.started(settings)!!.component!!.className)
        }
        // With is_encryption 1 in the stub, the code row is expected to be visible; its click must
        // send num 5 and type 2.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.ll_code).visibility)
        settings.click(R.id.fl_decode)
        val encrypt = Acct.started(settings)!!
        assertEquals(EncryptActivity::class.java.name, encrypt.component!!.className)
        assertEquals(5, encrypt.getIntExtra("num", 0))
        assertEquals(2, encrypt.getIntExtra("type", 0))
    }

    @Test
    fun loggingOutAfterConfirmingGoesToLoginWithMyNumberKept() {
        storeUser()
        UserPreference.putString(UserPreference.MOBILE, "13800000000")
        val main = Screens.start(Intent(Screens.app, MainActivity::class.java))
        // Settings is reached from the main screen's tab, so both the main screen and settings
        // must finish on logout.
        main.click(R.id.rl_mime)
        Screens.idle()
        main.click(R.id.rl_setting)
        val settings = Screens.follow(main)!!
        settings.click(R.id.rl_exist)
        val confirm = Screens.dialog()!!
        assertEquals(settings.getString(R.string.sure_log_out), confirm.findViewById<TextView>(R.id.title).text)
        confirm.findViewById<View>(R.id.tv_cancel).performClick()
        // Cancelling the dialog must leave the session alone, so the user id is still 12.
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))

        settings.click(R.id.rl_exist)
        Screens.dialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        // Only confirming clears the user id to 0 and closes both screens.
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
        assertTrue(main.isFinishing && settings.isFinishing)
        val login = Acct.allStarted().last()
        assertEquals(PswdLoginActivity::class.java.name, login.component!!.className)
        // The login intent is started to check that the mobile kept in preferences fills its phone
        // field.
        assertEquals("13800000000", Screens.start(login).findViewById<TextView>(R.id.et_phone).text.toString())
    }

    @Test
    fun cancellingTheAccountWithAnSmsCodeEndsTheSession() {
        val cancel = start(CancelActivity::class.java)
        backend.reply("sendCode", "\"\"")
        cancel.type(R.id.ed_mail, "13800000000")
        cancel.click(R.id.bt_get)
        assertEquals("13800000000", Acct.sent(awaitRequest("sendCode"))["mobile"].asString)

        backend.reply("v4/lock/logout", "\"\"")
        cancel.type(R.id.ed_code, "123456")
        // The code is submitted with the number already typed, and the request also carries uid 12
        // from the stored user.
        cancel.click(R.id.bt_cp)
        val request = awaitRequest("v4/lock/logout")
        val sent = Acct.sent(request)
        assertEquals(12, sent["uid"].asInt)
        assertEquals("13800000000", sent["mobile"].asString)
        assertEquals("123456", sent["code"].asString)
        // The session ends locally only after the logout endpoint replies successfully.
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
        assertTrue(cancel.isFinishing)
        assertTrue(wentToLogin())
    }

    @Test
    fun cancellingChecksTheAddressTheCodeAndTheServerAnswerAndMailsTheCodeToAnAddress() {
        val cancel = start(CancelActivity::class.java)
        cancel.type(R.id.ed_mail, "zhang")
        cancel.click(R.id.bt_get)
        // "zhang" is neither a phone number nor an address, so it is rejected with the tel-or-mail
        // toast.
        assertEquals(cancel.getString(R.string.plz_input_correct_tel_or_mail), lastToast())
        backend.reply("v4/lock/sendEmail", "\"\"")
        cancel.type(R.id.ed_mail, "zhang@example.cn")
        cancel.click(R.id.bt_get)
        assertEquals("zhang@example.cn", Acct.sent(awaitRequest("v4/lock/sendEmail"))["email"].asString)
        // An address sends its code through v4/lock/sendEmail, never through sendCode.
        assertNull(backend.last("sendCode"))

        cancel.click(R.id.bt_cp)
        assertEquals(cancel.getString(R.string.plz_input_code), lastToast())
        // The address is cleared after a code was requested; submitting then gives
        // login_input_name, a different toast from the one at code time.
        cancel.type(R.id.ed_mail, "")
        cancel.type(R.id.ed_code, "123456")
        cancel.click(R.id.bt_cp)
        assertEquals(cancel.getString(R.string.login_input_name), lastToast())
        // The looper is run first so that a queued logout request would show up before its absence
        // is asserted.
        Screens.idle()
        assertNull(backend.last("v4/lock/logout"))

        Acct.refuse(backend, "v4/lock/logout", "验证码错误")
        // With a valid address and code restored, only the server's refusal can stop it. The user
        // id stays 12 and the login screen is never started.
        cancel.type(R.id.ed_mail, "zhang@example.cn")
        cancel.click(R.id.bt_cp)
        awaitRequest("v4/lock/logout")
        assertEquals("验证码错误", lastToast())
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
        assertFalse(wentToLogin())
    }

    @Test
    fun transferringTheAccountToAnotherPhoneEndsTheSession() {
        val change = start(ChangeUserActivity::class.java)
        backend.reply("sendCode", "\"\"")
        change.type(R.id.ed_mail, "13900000000")
        change.click(R.id.bt_get)
        assertEquals("13900000000", Acct.sent(awaitRequest("sendCode"))["mobile"].asString)

        backend.reply("v4/user/exchangeUser", "\"\"")
        change.type(R.id.ed_code, "123456")
        change.click(R.id.bt_cp)
        val sent = Acct.sent(awaitRequest("v4/user/exchangeUser"))
        assertEquals("13900000000", sent["mobile"].asString)
        assertEquals("123456", sent["code"].asString)
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
        assertTrue(change.isFinishing)
        assertTrue(wentToLogin())
    }

    @Test
    fun transferringChecksTheNumberTheCodeAndTheServerAnswer() {
        val change = start(ChangeUserActivity::class.java)
        change.type(R.id.ed_mail, "zhang@example.cn")
        change.click(R.id.bt_get)
        // The transfer screen takes only a phone number for the other party; an address gets this
        // toast and no sendCode request, as checked below.
        assertEquals("请输入对方手机号", lastToast())
        change.type(R.id.ed_mail, "13900000000")
        // With no code typed, submitting is stopped before any exchangeUser request.
        change.click(R.id.bt_cp)
        assertEquals("请输入验证码", lastToast())
        Screens.idle()
        assertNull(backend.last("sendCode"))
        assertNull(backend.last("v4/user/exchangeUser"))

        Acct.refuse(backend, "v4/user/exchangeUser", "对方手机号未注册")
        // Everything is valid now, so the refusal message comes from the server, and the session
        // and the screen stay as they were.
        change.type(R.id.ed_code, "123456")
        change.click(R.id.bt_cp)
        awaitRequest("v4/user/exchangeUser")
        assertEquals("对方手机号未注册", lastToast())
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
        assertFalse(change.isFinishing)
    }
}
