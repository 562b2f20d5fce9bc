/*
 * Drives the registration and password-reset screen through taps and typing, and checks what
 * reaches the fake backend. Each test first sets the backend's replies, then opens the screen with
 * screen(), fills fields and clicks, and then waits for the recorded request and reads its fields
 * through Acct.sent. The validation test depends on the order in which the screen checks its
 * fields: each click on finish is expected to stop at the next empty field, so the fields are
 * filled one at a time.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.content.Intent
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.RegisterFindPswdActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Registering or resetting the password with a code sent by SMS or by mail. */
class RegisterTest : AppTest() {

    /**
     * Each call starts a new instance of the screen, so every test calls it only once and keeps
     * the result.
     */
    private fun screen() = Screens.start(Intent(Screens.app, RegisterFindPswdActivity::class.java))

    @Test
    fun registeringWithAnSmsCodeSendsTheNewPasswordAndCloses() {
        // The reply is set before the click that triggers the code request, so the request has an
        // answer waiting.
        backend.reply("sendCode", "\"\"")
        backend.reply("resetPasswordNew", Acct.user())
        val register = screen()
        register.type(R.id.et_phone, "13800000000")
        register.click(R.id.tv_get_code)
        // A digits-only entry goes to sendCode as "mobile"; aMailAddressGetsItsCodeByMail covers
        // an entry that is an address.
        assertEquals("13800000000", Acct.sent(awaitRequest("sendCode"))["mobile"].asString)

        register.type(R.id.et_code, "123456")
        register.type(R.id.et_pswd, "secret1")
        register.type(R.id.et_againpswd, "secret1")
        // The terms checkbox must be ticked here, because without it finish stops with the
        // checl_to_accept toast, as the validation test shows.
        register.click(R.id.checkbox)
        register.click(R.id.btn_finish)

        val sent = Acct.sent(awaitRequest("resetPasswordNew"))
        assertEquals("13800000000", sent["mobile"].asString)
        assertEquals("123456", sent["code"].asString)
        assertEquals("secret1", sent["password"].asString)
        assertEquals("secret1", sent["confirmPassword"].asString)
        // Success is observed only through the toast text and the screen finishing.
        assertEquals("操作成功", lastToast())
        assertTrue(register.isFinishing)
    }

    @Test
    fun aMailAddressGetsItsCodeByMail() {
        backend.reply("sendEmailCode", "\"\"")
        val register = screen()
        register.type(R.id.et_phone, "zhang@example.cn")
        register.click(R.id.tv_get_code)
        assertEquals("zhang@example.cn", Acct.sent(awaitRequest("sendEmailCode"))["email"].asString)
        // No SMS request is recorded, so an address takes only the mail endpoint.
        assertNull(backend.last("sendCode"))
    }

    @Test
    fun registeringChecksItsFieldsTheTermsAndTheServerAnswer() {
        val register = screen()
        // Asking for a code with the field empty yields the tel-or-mail toast, not a request.
        register.click(R.id.tv_get_code)
        assertEquals(register.getString(R.string.plz_input_correct_tel_or_mail), lastToast())
        register.type(R.id.et_phone, "13800000000")
        register.click(R.id.btn_finish)
        assertEquals(register.getString(R.string.plz_input_code), lastToast())
        register.type(R.id.et_code, "123456")
        register.click(R.id.btn_finish)
        assertEquals(register.getString(R.string.plz_input_pwd), lastToast())
        register.type(R.id.et_pswd, "secret1")
        register.click(R.id.btn_finish)
        assertEquals(register.getString(R.string.input_pwd_again), lastToast())
        register.type(R.id.et_againpswd, "secret1")
        register.click(R.id.btn_finish)
        assertEquals(register.getString(R.string.checl_to_accept), lastToast())
        // Running the main looper first means a queued request would be recorded before its
        // absence is asserted.
        Screens.idle()
        assertNull(backend.last("resetPasswordNew"))

        // From here on every field and the checkbox are valid, so the only failure left is the
        // server's refusal; its message must become the toast while the screen stays open.
        Acct.refuseLogin(backend, "resetPasswordNew", "验证码错误")
        register.click(R.id.checkbox)
        register.click(R.id.btn_finish)
        awaitRequest("resetPasswordNew")
        assertEquals("验证码错误", lastToast())
        assertFalse(register.isFinishing)
    }
}
