/*
 * Checks WeChat login and binding without the WeChat app. Acct.installWeChat makes it appear
 * installed, toWeChat() reads back the SendAuth.Req the app sent, and Acct.fromWeChat wraps a
 * SendAuth.Resp built by auth() into an intent that starts the app's callback screen. The callback
 * screen sends the code to the fake backend. Then, depending on the reply, it returns to the login
 * screen, opens the phone-binding screen for a reply with uid "0", or reports the bind result. The
 * tests assert on request fields, started activities, and the user id and flags stored in
 * UserPreference.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BindActivity
import com.soltevel.coslock.activity.LoginSetActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** WeChat login (bound and unbound accounts), binding a phone to it, binding WeChat to an account. */
class WeChatTest : AppTest() {

    /**
     * Builds the response WeChat would deliver; errCode defaults to success and the state string
     * is fixed.
     */
    private fun auth(code: String, err: Int = BaseResp.ErrCode.ERR_OK) = SendAuth.Resp().apply {
        this.code = code
        errCode = err
        state = "wechat_sdk_demo_test"
    }

    /** The request the app handed to WeChat. */
    private fun toWeChat(): SendAuth.Req {
        // The last intent started in the test is taken to be the one sent to WeChat; its extras
        // are parsed back into a request so that its scope can be compared.
        val intent = Acct.allStarted().last()
        assertEquals("com.tencent.mm", intent.component!!.packageName)
        return SendAuth.Req(intent.extras!!)
    }

    @Test
    fun weChatLoginOfABoundAccountGoesHome() {
        Acct.installWeChat()
        backend.reply("wx/appLogin", Acct.user())
        // Built with the activity controller rather than Screens.start, so that the same instance
        // can later be handed newIntent.
        val screen = Robolectric.buildActivity(PswdLoginActivity::class.java, Intent(Screens.app, PswdLoginActivity::class.java)).setup()
        val login = screen.get()
        // The terms are ticked first, because without them the WeChat click only shows a toast.
        login.click(R.id.checkbox)
        login.click(R.id.iv_wx)
        assertEquals("snsapi_userinfo", toWeChat().scope)

        val wx = Screens.start(Acct.fromWeChat(auth("c0de")))
        assertEquals("c0de", Acct.sent(awaitRequest("wx/appLogin"))["code"].asString)
        // The callback finishes only after the login reply, so this is polled.
        assertTrue(await { wx.isFinishing })
        val back = Acct.started(wx)!!
        assertEquals(PswdLoginActivity::class.java.name, back.component!!.className)
        screen.newIntent(back) // singleTask: the login screen in the task gets the intent
        assertEquals(MainActivity::class.java.name, Acct.started(login)!!.component!!.className)
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
        // The stored DES key must be the one from the stub user payload.
        assertEquals(Acct.userKey, UserPreference.getString(UserPreference.DES_KEY, ""))
    }

    @Test
    fun weChatLoginNeedsTheTermsAndWeChatAndStopsWhenTheUserCancels() {
        val login = Screens.start(Intent(Screens.app, PswdLoginActivity::class.java))
        // First click with the terms unticked shows the terms toast; second click with them ticked
        // but WeChat not installed shows another toast, and no intent is started.
        login.click(R.id.iv_wx)
        assertEquals(login.getString(R.string.checl_to_accept), lastToast())
        login.click(R.id.checkbox)
        login.click(R.id.iv_wx)
        assertEquals("您还未安装微信客户端", lastToast())
        assertTrue(Acct.allStarted().isEmpty())

        // A cancelled auth finishes the callback with a failure toast; it sends no login request
        // and starts nothing.
        val wx = Screens.start(Acct.fromWeChat(auth("", BaseResp.ErrCode.ERR_USER_CANCEL)))
        assertEquals("登录失败", lastToast())
        assertTrue(wx.isFinishing)
        Screens.idle()
        assertNull(backend.last("wx/appLogin"))
        assertNull(Acct.started(wx))
    }

    @Test
    fun weChatLoginOfAnUnboundAccountBindsAPhoneAndGoesHome() {
        // uid "0" with an empty mobile is the unbound case; nickname, avatar and union_id must
        // come back in the bindMobile request.
        backend.reply("wx/appLogin", """{"uid":"0","mobile":"","email":"","nickname":"微信用户","avatar":"http://127.0.0.1:18080/a.png","union_id":"un10n"}""")
        val wx = Screens.start(Acct.fromWeChat(auth("c0de")))
        awaitRequest("wx/appLogin")
        assertTrue(await { wx.isFinishing })
        val bind = Screens.follow(wx)!!
        assertEquals(BindActivity::class.java, bind.javaClass)

        backend.reply("sendCode", "\"\"")
        bind.type(R.id.et_phone, "13800000000")
        bind.click(R.id.tv_get_code)
        assertEquals("13800000000", Acct.sent(awaitRequest("sendCode"))["mobile"].asString)
        backend.reply("wx/bindMobile", Acct.user())
        bind.type(R.id.et_code, "123456")
        bind.click(R.id.checkbox)
        bind.click(R.id.btn_login)

        val sent = Acct.sent(awaitRequest("wx/bindMobile"))
        assertEquals("13800000000", sent["mobile"].asString)
        assertEquals("123456", sent["code"].asString)
        assertEquals("微信用户", sent["nickname"].asString)
        assertEquals("http://127.0.0.1:18080/a.png", sent["avatar"].asString)
        // The union_id from the login reply is sent under the key "unionid".
        assertEquals("un10n", sent["unionid"].asString)
        assertEquals(MainActivity::class.java, Screens.follow(bind)!!.javaClass)
        assertEquals(12, UserPreference.getInt(UserPreference.USERID, 0))
        // Besides the user id, binding is expected to store WX as 1.
        assertEquals(1, UserPreference.getInt(UserPreference.WX, 0))
    }

    @Test
    fun bindingAPhoneChecksItsFieldsTheTermsAndTheServerAnswer() {
        // Started directly with the extras the callback passes, which are nick, avatar and id.
        val bind = Screens.start(Intent(Screens.app, BindActivity::class.java)
            .putExtra("nick", "微信用户").putExtra("avatar", "").putExtra("id", "un10n"))
        // Each click stops at the first missing item, in this order: phone, code, terms.
        bind.click(R.id.btn_login)
        assertEquals(bind.getString(R.string.plz_input_correct_tel_or_mail), lastToast())
        bind.type(R.id.et_phone, "13800000000")
        bind.click(R.id.btn_login)
        assertEquals(bind.getString(R.string.plz_input_code), lastToast())
        bind.type(R.id.et_code, "123456")
        bind.click(R.id.btn_login)
        assertEquals(bind.getString(R.string.checl_to_accept), lastToast())
        Screens.idle()
        assertNull(backend.last("wx/bindMobile"))

        // With every field valid, the server's refusal shows its message and the binding screen
        // starts nothing.
        Acct.refuseLogin(backend, "wx/bindMobile", "验证码错误")
        bind.click(R.id.checkbox)
        bind.click(R.id.btn_login)
        awaitRequest("wx/bindMobile")
        assertEquals("验证码错误", lastToast())
        assertNull(Acct.started(bind))
    }

    @Test
    fun bindingWeChatToTheAccountFromLoginSettings() {
        storeUser()
        Acct.installWeChat()
        val settings = Screens.start(Intent(Screens.app, LoginSetActivity::class.java))
        // Before binding, the row shows the unbund string.
        assertEquals(settings.getString(R.string.unbund), settings.findViewById<TextView>(R.id.tv_bind).text)
        settings.click(R.id.fl_bind)
        assertEquals("snsapi_userinfo", toWeChat().scope)
        // The settings screen closes as soon as the request goes to WeChat; the callback screen
        // then handles the result on its own.
        assertTrue(settings.isFinishing)

        backend.reply("v4/user/bindWx", "\"\"")
        val wx = Screens.start(Acct.fromWeChat(auth("b1nd")))
        val request = awaitRequest("v4/user/bindWx")
        // uid is read from the raw form fields, while the code is read through Acct.sent.
        assertEquals("12", request.fields["uid"])
        assertEquals("b1nd", Acct.sent(request)["code"].asString)
        assertTrue(await { wx.isFinishing })
        assertEquals("绑定成功", lastToast())
    }
}
