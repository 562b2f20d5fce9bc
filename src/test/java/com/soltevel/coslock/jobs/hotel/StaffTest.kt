/*
 * Checks the staff screen against scripted replies. open() queues one list page built from staff()
 * rows, starts the screen and checks the paging request, and each test goes on from there.
 * Deleting a row reloads the list. Adding goes through a separate screen, which checks the phone
 * number locally before asking the server.
 */
package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.SecondAddActivity
import com.soltevel.coslock.activity.SecondManagerActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hotel's staff (SecondManagerActivity; nothing in the program starts it) and adding one. */
class StaffTest : AppTest() {

    /**
     * Builds one staff row. For id 1, staff_uid is 41 and mobile is "13800000041", and count "3"
     * is shown as "3权限".
     */
    private fun staff(id: Int, name: String) =
        """{"staff_id":$id,"staff_uid":${id + 40},"uid":12,"nickname":"$name","mobile":"1380000004$id","avatar":"","count":"3"}"""

    private fun open(vararg rows: String): Activity {
        storeUser()
        backend.reply("v4/lock/staffList", """{"data":[${rows.joinToString(",")}],"current_page":1,"last_page":1}""")
        val screen = Screens.start(Intent(Screens.app, SecondManagerActivity::class.java))
        val asked = Desk.sent(awaitRequest("v4/lock/staffList"))
        assertEquals(1, asked["page"].asInt)
        assertEquals(25, asked["pageSize"].asInt)
        return screen
    }

    @Test
    fun staffAreListedAndOneIsDeleted() {
        val screen = open(staff(1, "小王"), staff(2, "小李"))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("小王", "小李"), Screens.rows(list, R.id.tv_name))
        assertEquals("3权限", Screens.rows(list, R.id.tv_size)[0])
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_list_empty).visibility)

        backend.reply("v4/lock/deleteStaff", "\"\"")
        backend.reply("v4/lock/staffList", """{"data":[${staff(2, "小李")}],"current_page":1,"last_page":1}""")
        // Clears the recorded requests so the waits below match the delete and the reload, not the
        // first list request.
        backend.requests().clear()
        // Swiping row 0 acts on staff 1. The list is then fetched again and shows only the
        // remaining row from the second staffList reply.
        Desk.swipeMenu(list, 0)
        assertEquals(1, Desk.sent(awaitRequest("v4/lock/deleteStaff"))["staff_id"].asInt)
        awaitRequest("v4/lock/staffList")
        assertEquals(listOf("小李"), Screens.rows(list, R.id.tv_name))
    }

    @Test
    fun noStaffShowsTheEmptyMark() {
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_list_empty).visibility)
    }

    @Test
    fun aStaffMemberIsAddedByPhone() {
        val screen = open()
        screen.click(R.id.iv_add)
        val add = Screens.follow(screen) as SecondAddActivity
        // Five digits fail the local check: the screen shows a toast and sends no addStaff
        // request.
        add.type(R.id.ed_phone, "12345")
        add.click(R.id.tv_add)
        assertEquals("请输入正确的手机号", lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lock/addStaff"))

        // A server refusal keeps the add screen open, so the same number can be sent again.
        Desk.refuse(backend, "v4/lock/addStaff", "该用户未注册")
        add.type(R.id.ed_phone, "13800000043")
        add.click(R.id.tv_add)
        awaitRequest("v4/lock/addStaff")
        assertFalse(add.isFinishing)

        // After clearing, a success reply to the same number closes the add screen.
        backend.clear()
        backend.reply("v4/lock/addStaff", "\"\"")
        add.click(R.id.tv_add)
        assertEquals("13800000043", Desk.sent(awaitRequest("v4/lock/addStaff"))["mobile"].asString)
        assertTrue(add.isFinishing)
    }
}
