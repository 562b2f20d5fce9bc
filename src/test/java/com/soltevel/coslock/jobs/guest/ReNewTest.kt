/*
 * Tests the renewal screen. On start it loads options from v3/lock/renewList using the lock and
 * manage ids from its extras and shows them in a list. tv_finish posts the selected option's
 * renew_id to v3/lock/renew, whose reply is a prepay order for WeChat. The screen closes only on
 * WeChat's errCode 0 answer; a refusal or a cancellation toasts and leaves it open.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.ReNewActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Renewing a stay (ReNewActivity, started from the lock's function grid with "manage" and "lock"). */
class ReNewTest : GuestTest() {

    private fun open(): android.app.Activity {
        storeUser()
        // Two options: row 1, type 4 at 999, must read as a one-year renewal at 999 yuan.
        backend.reply("v3/lock/renewList", """[{"renew_id":7,"type":2,"unit_price":"88"},{"renew_id":9,"type":4,"unit_price":"999"}]""")
        val renew = Screens.start(Intent(Screens.app, ReNewActivity::class.java).putExtra("manage", 31).putExtra("lock", 5))
        // The ids go out as numbers here, while the renew request sends them as strings.
        assertEquals("""{"uid":12,"lock_id":5,"manage_id":31}""", awaitRequest("v3/lock/renewList").data)
        return renew
    }

    @Test
    fun chooseOptionAndPay() {
        val renew = open()
        val list = renew.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.idle()
        val year = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("续费1年", year.findViewById<TextView>(R.id.tv_type).text.toString())
        assertEquals("999元", year.findViewById<TextView>(R.id.tv_price).text.toString())
        // Tapping the row's background selects renew_id 9.
        year.findViewById<android.view.View>(R.id.fl_bg).performClick()
        backend.reply("v3/lock/renew", prepay)
        renew.click(R.id.tv_finish)
        // A single unit is ordered: num is 1.
        assertEquals("""{"uid":12,"lock_id":"5","manage_id":"31","renew_id":"9","num":1}""", awaitRequest("v3/lock/renew").data)
        // The screen stays open until WeChat answers.
        assertFalse(renew.isFinishing)
        weChatAnswers(0)
        assertEquals("支付成功", lastToast())
        assertTrue(renew.isFinishing)
    }

    @Test
    fun unpaidOrRefusedRenewalKeepsTheScreen() {
        val renew = open()
        // the first option is chosen until another is tapped
        refuse("v3/lock/renew", "房间已退房")
        // The refusal's errmsg is toasted and the screen stays.
        renew.click(R.id.tv_finish)
        assertTrue(awaitRequest("v3/lock/renew").data!!.contains("\"renew_id\":\"7\""))
        assertEquals("房间已退房", lastToast())
        // Cleared before the prepay is scripted, so the second click is met by that reply.
        backend.clear()
        backend.reply("v3/lock/renew", prepay)
        renew.click(R.id.tv_finish)
        awaitRequest("v3/lock/renew")
        weChatAnswers(-2)
        // Cancellation -2 toasts and keeps the screen open.
        assertEquals("订单已取消", lastToast())
        assertFalse(renew.isFinishing)
    }
}
