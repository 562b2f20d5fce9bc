/*
 * Tests self check-out. On start the screen posts manage_id to v4/user/hotelInfo and writes the
 * stay and hotel details into a single text view. tv_finish then posts v2/lock/checkOut. A
 * successful check-out opens MainActivity and closes the screen, while a refusal leaves it open.
 * The auth extra chooses the time line: 2 shows the stay's start and end, and 1 shows a permanent
 * key.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.SelfCheckOutActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Self check-out (SelfCheckOutActivity, started from the function grid with "auth", "manage_id", "lock_id"). */
class SelfCheckOutTest : GuestTest() {

    /**
     * in_time 14 and out_time 12 are whole hours, shown as 14:00 and 12:00; the empty desc is
     * shown as 无.
     */
    private val stay = """{"startTime":"2024-05-01 14:00","endTime":"2024-05-03 12:00",
        "userHotel":{"name":"悦来酒店","address":"北京市东城区1号","tel":"010-12345678","desc":"","in_time":14,"out_time":12},
        "breakfastInfo":{"breakfast_info":"自助早餐 7:00-9:30"}}"""

    private fun open(auth: Int): android.app.Activity {
        storeUser()
        backend.reply("v4/user/hotelInfo", stay)
        val screen = Screens.start(Intent(Screens.app, SelfCheckOutActivity::class.java)
            .putExtra("auth", auth).putExtra("manage_id", 31).putExtra("lock_id", 5))
        assertEquals("""{"uid":12,"manage_id":31}""", awaitRequest("v4/user/hotelInfo").data)
        return screen
    }

    @Test
    fun readStayAndCheckOut() {
        val screen = open(2)
        val text = screen.findViewById<TextView>(R.id.tv_show).text.toString()
        // The unlock period comes first, as start and end joined by " - ".
        assertTrue(text, text.startsWith("您的开锁时间：\n2024-05-01 14:00 - 2024-05-03 12:00\n"))
        assertTrue(text, text.contains("名称: 悦来酒店\n地址: 北京市东城区1号\n电话: 010-12345678\n描述: 无\n入住时间: 14:00\n退房时间: 12:00\n早餐说明: 自助早餐 7:00-9:30"))
        screen.click(R.id.tv_finish)
        // Check-out also sends lock_id, taken from the extras.
        assertEquals("""{"uid":12,"lock_id":5,"manage_id":31}""", awaitRequest("v2/lock/checkOut").data)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun permanentKeyShowsNoRangeAndRefusedCheckOutStays() {
        val screen = open(1)
        // auth 1 replaces the range with 永久 (permanent).
        assertTrue(screen.findViewById<TextView>(R.id.tv_show).text.startsWith("您的开锁时间：\n永久\n"))
        refuse("v2/lock/checkOut", "订单未结清")
        screen.click(R.id.tv_finish)
        awaitRequest("v2/lock/checkOut")
        // After the refusal nothing is started and the screen does not finish.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }
}
