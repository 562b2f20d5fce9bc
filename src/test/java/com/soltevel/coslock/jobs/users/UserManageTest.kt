/*
 * Robolectric tests of UserManageActivity, the list of a lock's users and administrators. Rows
 * come from v4/lock/manageList pages built by user() and page(). Each test queues the page before
 * the screen asks for it, awaits the request, and then reads the RecyclerView rows. The tests
 * cover the list tabs, deleting through the swipe menu, the rights of someone who is not an
 * administrator, the screens opened from the list, and a refused request shown as a toast. A list
 * reply is queued again before any action that reloads the list.
 */
package com.soltevel.coslock.jobs.users

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AuthorityManageActivity
import com.soltevel.coslock.activity.PhoneAuthorityActivity
import com.soltevel.coslock.activity.UserManageActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The users of a lock (UserManageActivity, "权限管理" in the lock screen's functions). */
class UserManageTest : UsersTest() {

    /**
     * One manageList row in which uid is manage + 100. The date range, weekly days and times, and
     * card and PIN counts are fixed, so the time column can be asserted for each type.
     */
    private fun user(manage: Int, name: String, admin: Int = 0, type: Int = 1, adminName: String = "张三") = """
        {"manage_id":$manage,"uid":${manage + 100},"nickname":"$name","avatar":"","note":"","is_admin":$admin,
         "adminname":"$adminName","type":$type,"start_time":"2030/01/01 08:00","end_time":"2030/01/02 08:00",
         "week_days":"1,3","day_start_time":"8:00","day_end_time":"18:00","managerCardNum":2,
         "managerPasswordNum":1,"mobile_password_power":1,"is_access":0}"""

    /**
     * A single page (current_page and last_page both 1) holding the given rows in order.
     */
    private fun page(vararg users: String) = """{"current_page":1,"last_page":1,"data":[${users.joinToString(",")}]}"""

    /** The screen as the lock screen opens it, for a lock that can take PINs, cards and fingerprints. */
    private fun start(admin: Int = 1) = open(UserManageActivity::class.java, Bundle().apply {
        // The admin flag is the one that decides whether delete and row taps are allowed; 0 gives
        // the no_power toast.
        putInt("lock_id", 37); putInt("password", 1); putInt("card", 1); putInt("fingerprint", 1)
        putInt("admin", admin); putInt("isAccessControl", 0); putInt("isLadder", 0)
    })

    @Test
    fun usersAndAdministratorsOfTheLockFromTheLockScreen() {
        storeUser()
        backend.reply("v4/lock/manageList", page(user(8, "李四", type = 2), user(9, "王五", type = 4, adminName = "")))
        val screen = lockScreen(FakeLock()).function(R.string.authority_manage)
        assertEquals(UserManageActivity::class.java, screen.javaClass)
        val asked = sent(awaitRequest("v4/lock/manageList"))
        assertEquals(37, asked["lock_id"].asInt)
        assertEquals(0, asked["is_admin"].asInt)
        assertEquals(1, asked["page"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("李四", "王五"), rows(list, R.id.tv_name))
        assertEquals(listOf("2030/01/01 08:00-2030/01/02 08:00", "8:00-18:00 一,三"), rows(list, R.id.tv_user_time))
        // "@" is put before adminname. The second row has an empty adminname, so only row 0 is
        // checked.
        assertEquals("@张三", row(list, 0).findViewById<android.widget.TextView>(R.id.tv_user_admin).text.toString())

        // Without clearing, awaitRequest could return the earlier manageList request instead of
        // the one the tab switch sends.
        forgetRequests()
        backend.reply("v4/lock/manageList", page(user(3, "赵六", admin = 1)))
        screen.click(R.id.ll_admin)
        assertEquals(1, sent(awaitRequest("v4/lock/manageList"))["is_admin"].asInt)
        assertEquals(listOf("赵六"), rows(list, R.id.tv_name))
        // On the administrators tab, the time column shows managerCardNum 2 and managerPasswordNum
        // 1 with their labels, joined by " ; ".
        assertEquals("2 ${screen.getString(R.string.card2)} ; 1 ${screen.getString(R.string.pass_pin2)}",
            rows(list, R.id.tv_user_time).single())
    }

    @Test
    fun deleteAUserThenTheListReloads() {
        storeUser()
        backend.reply("v4/lock/manageList", page(user(8, "李四"), user(9, "王五")))
        val screen = start()
        awaitRequest("v4/lock/manageList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf(screen.getString(R.string.delete)), swipe(list, 1))
        forgetRequests()
        backend.reply("v4/lock/manageList", page(user(8, "李四")))
        tapMenu(0)
        val deleted = sent(awaitRequest("v3/lock/deleteManage"))
        // manage_id is sent as the string "9", while lock_id is a number.
        assertEquals("9", deleted["manage_id"].asString)
        assertEquals(37, deleted["lock_id"].asInt)
        awaitRequest("v4/lock/manageList")
        assertEquals(listOf("李四"), rows(list, R.id.tv_name))
    }

    @Test
    fun aUserWhoIsNoAdministratorCannotTouchTheAdministrators() {
        storeUser()
        backend.reply("v4/lock/manageList", page(user(3, "赵六", admin = 1)))
        val screen = start(admin = 0)
        screen.click(R.id.ll_admin)
        awaitRequest("v4/lock/manageList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        swipe(list, 0)
        tapMenu(0)
        assertEquals(screen.getString(R.string.no_power), lastToast())
        row(list, 0).findViewById<View>(R.id.fl_root).performClick()
        assertEquals(screen.getString(R.string.no_power), lastToast())
        assertNull(backend.last("v3/lock/deleteManage"))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun addAUserOrOpenAUsersRights() {
        storeUser()
        backend.reply("v4/lock/manageList", page(user(8, "李四")))
        val screen = start()
        awaitRequest("v4/lock/manageList")
        screen.click(R.id.iv_add)
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(PhoneAuthorityActivity::class.java.name, add.component!!.className)
        assertEquals(37, add.getIntExtra("id", 0))

        row(screen.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.fl_root).performClick()
        val rights = shadowOf(screen).nextStartedActivity
        assertEquals(AuthorityManageActivity::class.java.name, rights.component!!.className)
        assertEquals(37, rights.getIntExtra("id", 0))
        assertEquals(8, rights.getIntExtra("mId", 0))
        assertEquals(1, rights.getIntExtra("mobile_password_power", 0))
    }

    @Test
    fun aServerRefusalIsShown() {
        storeUser()
        refuse("v4/lock/manageList", "无权查看")
        start()
        awaitRequest("v4/lock/manageList")
        assertEquals("无权查看", lastToast())
    }
}
