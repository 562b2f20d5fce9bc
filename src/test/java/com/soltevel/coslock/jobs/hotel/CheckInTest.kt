/*
 * Walks check-in: CheckInActivity asks roomList for the span between its start and end fields and
 * shows three rooms built by Desk.room. Tapping a room opens CheckInRegisterActivity, which
 * fetches countRoomPrice, and tv_sure sends addPassenger1. Each test queues the reply before the
 * step that triggers the request, then reads what was sent with Desk.sent. The tests cover
 * room-type tabs filtering the grid, a new end time reloading rooms only when it is valid, form
 * checks that stop any request, a refusal keeping the form open, and a nothing-to-pay answer
 * ending registration.
 */
package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CheckInActivity
import com.soltevel.coslock.activity.CheckInRegisterActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Check-in: rooms free for the stay (CheckInActivity), then the guest's registration. */
class CheckInTest : AppTest() {

    /**
     * Two rooms share category 3 so that filtering leaves two rows. Room 8102 has two guests, and
     * 8103 has status 4; these give the three status texts checked below.
     */
    private val rooms = "[${Desk.room(1, "8101", 3, "大床房")},${Desk.room(2, "8102", 4, "双床房", guests = 2)}," +
        "${Desk.room(3, "8103", 3, "大床房", status = 4)}]"

    /**
     * Returns only once roomList has been seen, so the grid already holds the reply's rows.
     */
    private fun open(): Activity {
        storeUser()
        backend.reply("v4/lock/roomList", rooms)
        val screen = Screens.start(Intent(Screens.app, CheckInActivity::class.java))
        awaitRequest("v4/lock/roomList")
        return screen
    }

    /**
     * Parses a time field's shown text back to seconds, so the test compares with the sent values
     * without knowing the screen's default span.
     */
    private fun time(screen: Activity, id: Int) = Util.String2Integer(screen.findViewById<TextView>(id).text.toString(), 8)

    @Test
    fun chooseARoomAndRegisterTheGuest() {
        val rooms = open()
        val sent = Desk.sent(backend.last("v4/lock/roomList")!!)
        // 12 is also the uid that Desk.refuse uses by default to key its encrypted answers.
        assertEquals(12, sent["uid"].asInt)
        assertEquals(time(rooms, R.id.tv_start), sent["startTime"].asInt)
        assertEquals(time(rooms, R.id.tv_end), sent["endTime"].asInt)
        val grid = rooms.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("8101", "8102", "8103"), Screens.rows(grid, R.id.tv_name))
        assertEquals(listOf("已打扫", "2人入住", "待打扫"), Screens.rows(grid, R.id.tv_status))

        // Queued before the click, because the register screen asks for the price as soon as it
        // opens.
        backend.reply("v4/lock/countRoomPrice", "\"198.00\"")
        Screens.row(grid, 0).findViewById<android.view.View>(R.id.fl_root).performClick()
        val register = Screens.follow(rooms) as CheckInRegisterActivity
        assertEquals(1, register.intent.getIntExtra("lock_id", 0))
        val price = Desk.sent(awaitRequest("v4/lock/countRoomPrice"))
        assertEquals(1, price["lock_id"].asInt)
        // countRoomPrice gets startTime as the shown text, while roomList and addPassenger1 get
        // seconds.
        assertEquals(rooms.findViewById<TextView>(R.id.tv_start).text.toString(), price["startTime"].asString)
        assertEquals("198.00", register.findViewById<TextView>(R.id.ed_price).text.toString())

        backend.reply("v4/lock/addPassenger1", "\"ok!\"")
        register.type(R.id.ed_mobile, "13800138000")
        register.findViewById<Switch>(R.id.sw_breakfast).isChecked = true
        register.click(R.id.tv_sure)
        val guest = Desk.sent(awaitRequest("v4/lock/addPassenger1"))
        assertEquals("13800138000", guest["user_mobile"].asString)
        // manage_uid 7 is the value that every room from Desk.room carries.
        assertEquals(7, guest["manage_uid"].asInt)
        assertEquals(1, guest["lock_id"].asInt)
        assertEquals(time(rooms, R.id.tv_start), guest["startTime"].asInt)
        assertEquals(time(rooms, R.id.tv_end), guest["endTime"].asInt)
        assertEquals(1, guest["is_breakfast"].asInt)
        // The face switch is left untouched, so is_face is 0, while the checked breakfast switch
        // gives 1.
        assertEquals(0, guest["is_face"].asInt)
        assertEquals("198.00", guest["price"].asString)
        assertEquals("登记成功", lastToast())
        assertTrue(register.isFinishing)
    }

    @Test
    fun roomTypesFilterTheGridAndNewTimesReloadIt() {
        val rooms = open()
        val grid = rooms.findViewById<RecyclerView>(R.id.recyclerView)
        val types = rooms.findViewById<RecyclerView>(R.id.groupRecyclerView)
        val tabs = Screens.rows(types, R.id.tv_group)
        // The first tab is the all-rooms tab; the others are compared as a set, so their order
        // does not matter.
        assertEquals("全部", tabs[0])
        assertEquals(setOf("大床房", "双床房"), tabs.drop(1).toSet())
        Screens.row(types, tabs.indexOf("大床房")).findViewById<android.view.View>(R.id.tv_group).performClick()
        assertEquals(listOf("8101", "8103"), Screens.rows(grid, R.id.tv_name))
        Screens.row(types, 0).findViewById<android.view.View>(R.id.tv_group).performClick()
        // Tapping the first tab again brings back all three rooms.
        assertEquals(3, grid.adapter!!.itemCount)

        // an end before the start asks nothing; a later end asks for the rooms of the new stay
        backend.requests().clear()
        rooms.click(R.id.tv_end)
        // The month is given 1-based, and pickTime subtracts one for the dialog. A 2020 end falls
        // before the start, so no roomList request is sent.
        Desk.pickTime(2020, 1, 1, 0, 0)
        Screens.idle()
        assertNull(backend.last("v4/lock/roomList"))
        rooms.click(R.id.tv_end)
        Desk.pickTime(2030, 3, 2, 12, 0)
        assertEquals(Util.String2Integer("2030/03/02 12:00", 8), Desk.sent(awaitRequest("v4/lock/roomList"))["endTime"].asInt)
        assertEquals("2030/03/02 12:00", rooms.findViewById<TextView>(R.id.tv_end).text.toString())
    }

    @Test
    fun registrationNeedsAPhoneAndAPriceAndShowsTheServersRefusal() {
        val rooms = open()
        // An empty price reply leaves ed_price empty, so the second attempt fails on the empty
        // field.
        backend.reply("v4/lock/countRoomPrice", "\"\"")
        Screens.row(rooms.findViewById(R.id.recyclerView), 1).findViewById<android.view.View>(R.id.fl_root).performClick()
        val register = Screens.follow(rooms)!!
        awaitRequest("v4/lock/countRoomPrice")
        // Seven digits are refused before the price is checked, and neither attempt sends
        // addPassenger1.
        register.type(R.id.ed_mobile, "1380013")
        register.click(R.id.tv_sure)
        assertEquals("请输入正确的手机号", lastToast())
        register.type(R.id.ed_mobile, "13800138000")
        register.click(R.id.tv_sure)
        assertEquals("内容不能为空", lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lock/addPassenger1"))

        // data "null" is used where the presenter reads an object; the refusal is toasted and the
        // form stays open.
        Desk.refuse(backend, "v4/lock/addPassenger1", "房间已满", data = "null")
        register.type(R.id.ed_price, "88")
        register.click(R.id.tv_sure)
        awaitRequest("v4/lock/addPassenger1")
        assertEquals("房间已满", lastToast())
        assertFalse(register.isFinishing)
    }

    @Test
    fun aRegistrationWithNothingToPayEndsThere() {
        val rooms = open()
        backend.reply("v4/lock/countRoomPrice", "\"0\"")
        Screens.row(rooms.findViewById(R.id.recyclerView), 0).findViewById<android.view.View>(R.id.fl_root).performClick()
        val register = Screens.follow(rooms)!!
        awaitRequest("v4/lock/countRoomPrice")
        // needPay 0 means the success toast and finish follow at once, with no payment step.
        backend.reply("v4/lock/addPassenger1", """{"needPay":0,"payMoney":0}""")
        register.findViewById<Switch>(R.id.sw_face).isChecked = true
        register.type(R.id.ed_mobile, "13800138000")
        register.click(R.id.tv_sure)
        assertEquals(1, Desk.sent(awaitRequest("v4/lock/addPassenger1"))["is_face"].asInt)
        assertEquals("登记成功", lastToast())
        assertTrue(register.isFinishing)
    }
}
