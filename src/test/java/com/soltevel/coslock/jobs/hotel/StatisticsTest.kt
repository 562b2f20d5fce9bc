/*
 * Opens the statistics screen against one scripted figures reply and checks how each figure is
 * shown, then drives the start-time picker. The other tests cover a refused request and an encoded
 * 403 reply that ends the session.
 */
package com.soltevel.coslock.jobs.hotel

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.activity.StatisticsActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Occupancy and income figures (StatisticsActivity; nothing in the program starts it). */
class StatisticsTest : AppTest() {

    private val figures = """{"passengerRoomNum":"5","roomNum":"20","countPrice":"1990","todayHousing":"25%","todayHousingIs_up":1,""" +
        """"weekHousing":"40%","weekHousingIs_up":0,"monthHousing":"55%","monthHousingIs_up":1,"todayIncome":"398",""" +
        """"todayIncomeIs_up":0,"weekIncome":"2786","weekIncomeIs_up":1,"monthIncome":"11940"}"""

    @Test
    fun figuresForTodayThenForAPickedStart() {
        storeUser()
        backend.reply("v4/lock/statistics", figures)
        val screen = Screens.start(Intent(Screens.app, StatisticsActivity::class.java))
        val asked = Desk.sent(awaitRequest("v4/lock/statistics"))
        val start = screen.findViewById<TextView>(R.id.tv_start).text.toString()
        // The first request uses whatever the start and end fields show, and the start shown and
        // sent ends in 00:00.
        assertEquals(start, asked["startTime"].asString)
        assertEquals(true, start.endsWith("00:00"))
        assertEquals(screen.findViewById<TextView>(R.id.tv_end).text.toString(), asked["endTime"].asString)
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        // passengerRoomNum 5 over roomNum 20.
        assertEquals("5/20", text(R.id.sta))
        assertEquals("1990", text(R.id.income))
        // todayHousingIs_up 1 gives "↑" in red. weekHousingIs_up 0 gives "↓" in green on the next
        // line.
        assertEquals("今日: 25%↑", text(R.id.tv_l1))
        assertEquals(Color.RED, screen.findViewById<TextView>(R.id.tv_l1).currentTextColor)
        assertEquals("本周: 40%↓", text(R.id.tv_l2))
        assertEquals(Color.GREEN, screen.findViewById<TextView>(R.id.tv_l2).currentTextColor)
        assertEquals("本周: 2786↑", text(R.id.tv_r2))

        // a start after the end asks nothing; an earlier start asks for that span
        backend.requests().clear()
        screen.click(R.id.tv_start)
        Desk.pickTime(2035, 1, 1, 0, 0)
        Screens.idle()
        assertNull(backend.last("v4/lock/statistics"))
        screen.click(R.id.tv_start)
        // Month 5 appears as 05 in the sent start, "2020/05/01 08:00", so the month is taken as
        // written.
        Desk.pickTime(2020, 5, 1, 8, 0)
        assertEquals("2020/05/01 08:00", Desk.sent(awaitRequest("v4/lock/statistics"))["startTime"].asString)
    }

    @Test
    fun aRefusalIsShown() {
        storeUser()
        // The refusal carries data "null", and the screen is expected only to toast the message.
        Desk.refuse(backend, "v4/lock/statistics", "暂无数据", data = "null")
        Screens.start(Intent(Screens.app, StatisticsActivity::class.java))
        awaitRequest("v4/lock/statistics")
        assertEquals("暂无数据", lastToast())
    }

    @Test
    fun aSessionEndedElsewhereGoesToLoginWithoutAServerError() {
        storeUser()
        // The reply holds code 403 and is encoded with DesCbcUtil under the key that
        // Util.encodeMd5 gives for that string.
        backend.rawReply("v4/lock/statistics", DesCbcUtil.encode(Util.encodeMd5("____12"), """{"code":403,"msg":"x"}"""))
        val screen = Screens.start(Intent(Screens.app, StatisticsActivity::class.java))
        awaitRequest("v4/lock/statistics")
        assertEquals(screen.getString(R.string.log_in_other_device), lastToast())
        // Code 403 shows log_in_other_device as a toast and starts PswdLoginActivity.
        assertEquals(PswdLoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
