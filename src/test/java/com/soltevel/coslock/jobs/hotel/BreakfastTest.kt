/*
 * Tests breakfast redemption. BreakfastCheckActivity lists rooms from v4/lock/roomList, and only a
 * room with breakfast opens UserBreakfastActivity. That screen lists the room's guests from
 * v4/lock/roomTenantList, and tapping a guest asks for confirmation before it posts
 * v4/lock/userBreakFast. Success closes the screen, while a cancel or a refusal keeps it open.
 * guests() runs the shared path up to the guest list; Desk builds the room and guest JSON and
 * reads back the bodies sent.
 */
package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BreakfastCheckActivity
import com.soltevel.coslock.activity.UserBreakfastActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Breakfast check: rooms with breakfast (BreakfastCheckActivity), then the guests' breakfasts. */
class BreakfastTest : AppTest() {

    private fun guests(): Activity {
        storeUser()
        // Room 1 has breakfast and room 2 has none; they are listed as COS1 and COS2.
        backend.reply("v4/lock/roomList", "[${Desk.room(1, "8101", breakfast = 1)},${Desk.room(2, "8102", breakfast = 0)}]")
        val rooms = Screens.start(Intent(Screens.app, BreakfastCheckActivity::class.java))
        awaitRequest("v4/lock/roomList")
        assertEquals("早餐核销", rooms.findViewById<TextView>(R.id.tv_title).text.toString())
        val grid = rooms.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("COS1", "COS2"), Screens.rows(grid, R.id.tv_name))
        assertEquals(listOf("含早餐", "无早餐"), Screens.rows(grid, R.id.tv_status))
        // a room without breakfast opens nothing
        Screens.row(grid, 1).findViewById<View>(R.id.fl_root).performClick()
        assertNull(shadowOf(rooms).nextStartedActivity)

        // Guest 32 has an empty name; the second test redeems that guest's breakfast.
        backend.reply("v4/lock/roomTenantList", "[${Desk.guest(31, "张三", "13800000001")},${Desk.guest(32, "", "13800000002")}]")
        Screens.row(grid, 0).findViewById<View>(R.id.fl_root).performClick()
        val guests = Screens.follow(rooms) as UserBreakfastActivity
        // The guest list is requested by the room's mac_id rather than by its room number.
        assertEquals("MAC1", Desk.sent(awaitRequest("v4/lock/roomTenantList"))["mac_id"].asString)
        // The time range shown on the room list is carried over to the guest screen.
        assertEquals(rooms.findViewById<TextView>(R.id.tv_start).text.toString(), guests.findViewById<TextView>(R.id.tv_start).text.toString())
        return guests
    }

    @Test
    fun aGuestsBreakfastIsMarkedUsed() {
        val guests = guests()
        assertEquals("COS1", guests.findViewById<TextView>(R.id.tv_name).text.toString())
        // Two guests give a count of two breakfasts.
        assertEquals("该时间段内有 2 份早餐", guests.findViewById<TextView>(R.id.tv_num).text.toString())
        val list = guests.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("张三", Screens.rows(list, R.id.tv_name)[0])

        backend.reply("v4/lock/userBreakFast", "\"\"")
        Screens.row(list, 0).findViewById<View>(R.id.root).performClick()
        val ask = Screens.dialog()!!
        assertEquals("确定核销该早餐吗？", ask.findViewById<TextView>(R.id.tv_title).text.toString())
        ask.findViewById<View>(R.id.tv_confirm).performClick()
        // The body names the operator (uid 12), the guest (u_uid 31) and the room's lock_id 1.
        val used = Desk.sent(awaitRequest("v4/lock/userBreakFast"))
        assertEquals(12, used["uid"].asInt)
        assertEquals(31, used["u_uid"].asInt)
        assertEquals(1, used["lock_id"].asInt)
        // the room's guests are not checked out
        assertNull(backend.last("v4/lock/roomCheckOut"))
        // Redeeming breakfast does not check the room out; the screen simply closes.
        assertTrue(guests.isFinishing)
    }

    @Test
    fun cancellingOrARefusalLeavesTheBreakfast() {
        val guests = guests()
        val list = guests.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.row(list, 1).findViewById<View>(R.id.root).performClick()
        // Cancelling the confirmation sends nothing, as the idle and the check that follow
        // confirm.
        Screens.dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        Screens.idle()
        assertNull(backend.last("v4/lock/userBreakFast"))

        // A refused redemption: its errmsg is toasted and the screen stays open.
        Desk.refuse(backend, "v4/lock/userBreakFast", "早餐已核销")
        Screens.row(list, 1).findViewById<View>(R.id.root).performClick()
        Screens.dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        // The second row's guest, 32, is the one sent.
        assertEquals(32, Desk.sent(awaitRequest("v4/lock/userBreakFast"))["u_uid"].asInt)
        assertEquals("早餐已核销", lastToast())
        assertFalse(guests.isFinishing)
    }
}
