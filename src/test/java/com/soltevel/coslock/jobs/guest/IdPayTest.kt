/*
 * Covers the ID registration fee screen. A click on tv_one posts v4/lock/experience, its payData
 * goes to WeChat, and only WeChat's errCode 0 answer moves the flow on. Where it goes depends on
 * the start extra: with phone it opens IdCardActivity for that guest with src 1, and with tool it
 * opens IdReadyActivity so the phone is entered next. A stored MEMBER level skips the fee entirely
 * and forwards at once.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.IdCardActivity
import com.soltevel.coslock.activity.IdPayActivity
import com.soltevel.coslock.activity.IdReadyActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** ID registration fee (IdPayActivity, started with the guest's "phone" or from the tools with "tool"). */
class IdPayTest : GuestTest() {

    @Test
    fun payThenRegisterTheGuestsCard() {
        storeUser()
        val pay = Screens.start(Intent(Screens.app, IdPayActivity::class.java).putExtra("phone", "13900000001"))
        backend.reply("v4/lock/experience", """{"needPay":1,"payMoney":1,"payData":$prepay}""")
        pay.click(R.id.tv_one)
        // The order request carries only the uid; nothing is started while the order waits for
        // WeChat's answer.
        assertEquals("""{"uid":12}""", awaitRequest("v4/lock/experience").data)
        assertNull(shadowOf(pay).nextStartedActivity)
        weChatAnswers(0)
        assertEquals("支付成功", lastToast())
        val next = shadowOf(pay).nextStartedActivity
        assertEquals(IdCardActivity::class.java.name, next.component!!.className)
        assertEquals("13900000001", next.getStringExtra("phone"))
        assertEquals(1, next.getIntExtra("src", 0))
    }

    @Test
    fun unpaidFeeGoesNoFurther() {
        storeUser()
        val pay = Screens.start(Intent(Screens.app, IdPayActivity::class.java).putExtra("tool", 1))
        backend.reply("v4/lock/experience", """{"needPay":1,"payMoney":1,"payData":$prepay}""")
        pay.click(R.id.tv_one)
        awaitRequest("v4/lock/experience")
        // Error -1 and cancellation -2 each leave the screen in place and start nothing.
        weChatAnswers(-1)
        weChatAnswers(-2)
        assertNull(shadowOf(pay).nextStartedActivity)
        // paid, from the tools: the front desk enters the guest's phone next
        weChatAnswers(0)
        assertEquals(IdReadyActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertTrue(pay.isFinishing)
    }

    @Test
    fun membersSkipTheFee() {
        storeUser()
        // MEMBER is set before the screen starts, so it forwards as soon as it opens; idle then
        // confirms that no fee order was sent.
        UserPreference.putInt(UserPreference.MEMBER, 1)
        val pay = Screens.start(Intent(Screens.app, IdPayActivity::class.java).putExtra("phone", "13900000001"))
        val next = shadowOf(pay).nextStartedActivity
        assertEquals(IdCardActivity::class.java.name, next.component!!.className)
        assertEquals("13900000001", next.getStringExtra("phone"))
        assertTrue(pay.isFinishing)
        Screens.idle()
        assertNull(backend.last("v4/lock/experience"))
    }
}
