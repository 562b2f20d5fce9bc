/*
 * Walks CheckOutActivity's room list into TenantActivity and its confirmation dialog. The tenants
 * helper opens the list with two rooms and taps one. It checks that roomTenantList carried that
 * room's mac and the list's time span, then returns the tenant screen. Confirming sends
 * roomCheckOut with the guests' manage ids joined and finishes the screen. Cancelling sends
 * nothing, and a refusal shows its message and keeps the screen open.
 */
package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CheckOutActivity
import com.soltevel.coslock.activity.TenantActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Check-out: rooms of the stay (CheckOutActivity), then the room's guests (TenantActivity). */
class CheckOutTest : AppTest() {

    /**
     * room is a grid position: 0 is 8101 on lock 1 and 1 is the unnamed room on lock 2, hence the
     * expected mac "MAC${room + 1}".
     */
    private fun tenants(room: Int, guests: String = "${Desk.guest(31, "张三", "13800000001")},${Desk.guest(32, "李四", "13800000002")}"): Activity {
        storeUser()
        // The zh-rCN locale is set before the screen starts, so the resource texts asserted below
        // resolve in Chinese.
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        // Desk.room(2, "") gives an empty note, and its bluetooth field is COS2.
        backend.reply("v4/lock/roomList", "[${Desk.room(1, "8101", guests = 2)},${Desk.room(2, "")}]")
        val rooms = Screens.start(Intent(Screens.app, CheckOutActivity::class.java))
        awaitRequest("v4/lock/roomList")
        assertEquals("退房", rooms.findViewById<TextView>(R.id.tv_title).text.toString())
        val grid = rooms.findViewById<RecyclerView>(R.id.recyclerView)
        // a room without a name shows its lock's Bluetooth name
        assertEquals(listOf("8101", "COS2"), Screens.rows(grid, R.id.tv_name))
        backend.reply("v4/lock/roomTenantList", "[$guests]")
        Screens.row(grid, room).findViewById<View>(R.id.fl_root).performClick()
        val tenants = Screens.follow(rooms) as TenantActivity
        val asked = Desk.sent(awaitRequest("v4/lock/roomTenantList"))
        assertEquals("MAC${room + 1}", asked["mac_id"].asString)
        assertEquals(Util.String2Integer(rooms.findViewById<TextView>(R.id.tv_start).text.toString(), 8), asked["startTime"].asInt)
        assertEquals(Util.String2Integer(rooms.findViewById<TextView>(R.id.tv_end).text.toString(), 8), asked["endTime"].asInt)
        return tenants
    }

    @Test
    fun chooseARoomAndCheckItsGuestsOut() {
        val tenants = tenants(0)
        assertEquals("8101", tenants.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("该时间段内有 2 名房客", tenants.findViewById<TextView>(R.id.tv_num).text.toString())
        assertEquals(listOf("张三", "李四"), Screens.rows(tenants.findViewById(R.id.recyclerView), R.id.tv_name))

        backend.reply("v4/lock/roomCheckOut", "\"\"")
        tenants.click(R.id.tv_finish)
        val ask = Screens.dialog()!!
        assertEquals("确定为该住客退房吗？", ask.findViewById<TextView>(R.id.tv_title).text.toString())
        ask.findViewById<View>(R.id.tv_ok).performClick()
        val out = Desk.sent(awaitRequest("v4/lock/roomCheckOut"))
        assertEquals("MAC1", out["mac_id"].asString)
        // Desk.guest gives manage_id uid + 500, so 31 and 32 become "531,532".
        assertEquals("531,532", out["manage_id"].asString)
        // The start extra handed to TenantActivity is text, converted to the seconds that
        // roomCheckOut should carry.
        assertEquals(Util.String2Integer(tenants.intent.getStringExtra("start"), 8), out["startTime"].asInt)
        assertTrue(tenants.isFinishing)
    }

    @Test
    fun cancellingOrARefusalKeepsTheGuestsIn() {
        val tenants = tenants(1)
        assertEquals("COS2", tenants.findViewById<TextView>(R.id.tv_name).text.toString())
        tenants.click(R.id.tv_finish)
        Screens.dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        Screens.idle()
        assertNull(backend.last("v4/lock/roomCheckOut"))

        Desk.refuse(backend, "v4/lock/roomCheckOut", "房间未入住")
        tenants.click(R.id.tv_finish)
        Screens.dialog()!!.findViewById<View>(R.id.tv_ok).performClick()
        awaitRequest("v4/lock/roomCheckOut")
        assertEquals("房间未入住", lastToast())
        assertFalse(tenants.isFinishing)
    }

    @Test
    fun aGuestWithoutAnEndTimeIsListedWithoutALimit() {
        // The replaced text must match Desk.guest's default end_time exactly; otherwise the guest
        // keeps its end time.
        val tenants = tenants(0, Desk.guest(31, "张三", "13800000001").replace("\"end_time\":\"1700086400\"", "\"end_time\":\"\""))
        // An empty end_time shows the unlimited-time resource string instead of a date.
        assertEquals(listOf(tenants.getString(R.string.time_limit_forever)), Screens.rows(tenants.findViewById(R.id.recyclerView), R.id.tv_time))
    }
}
