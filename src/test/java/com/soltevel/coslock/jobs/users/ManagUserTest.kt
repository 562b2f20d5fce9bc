/*
 * Tests the older users screens against the fake backend, signed in as a phone user whose key
 * storePhoneUser() stores. ManagUserActivity lists users from userList and deletes one through a
 * swipe menu. A tapped row leads to UserSettingActivity, which loads userInfo and saves an end
 * time and the face switch through v4 updateUser. The list then fetches userList again.
 * AddUserActivity adds a user by phone number with an optional start time and face check. user()
 * and page() build one-page list replies.
 */
package com.soltevel.coslock.jobs.users

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddUserActivity
import com.soltevel.coslock.activity.ManagUserActivity
import com.soltevel.coslock.activity.UserSettingActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The older users screens, which nothing in the program starts (ManagUserActivity, its
 * UserSettingActivity) or only the unreached SettingActivity starts (AddUserActivity).
 */
class ManagUserTest : UsersTest() {

    private val from = Util.String2Integer("2030/01/01 08:00", 9)

    /**
     * uid is manage_id plus 100, so user 9 carries uid 109, which the delete sends as deleteUid. A
     * start of 0 keeps the end at 0, and any other start gets a window of one day.
     */
    private fun user(manage: Int, name: String, start: Int = 0) = """{"uid":"${manage + 100}","manage_id":$manage,"nickname":"$name",
        "mobile":"1390000000$manage","avatar":"","start_time":"$start","end_time":"${if (start == 0) 0 else start + 86400}","is_face":0}"""

    /** A user logged in by phone (no WeChat open_id): login stores the older screens' key as md5("" + "____" + uid). */
    private fun storePhoneUser() {
        storeUser()
        UserPreference.putString(UserPreference.KEY, Util.encodeMd5("____12"))
    }

    /**
     * current_page and last_page are both 1, so the list has a single page.
     */
    private fun page(vararg users: String) = """{"current_page":1,"last_page":1,"data":[${users.joinToString(",")}]}"""

    @Test
    fun usersAreListedDeletedAndTheirWindowChanged() {
        storePhoneUser()
        backend.reply("v1/lock/userList", page(user(8, "李四", from), user(9, "")))
        val screen = open(ManagUserActivity::class.java, Bundle().apply { putInt("lock_id", 37) })
        assertEquals(37, sent(awaitRequest("v1/lock/userList"))["lock_id"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A user with an empty nickname is listed under the app's no_id_user string.
        assertEquals(listOf("李四", screen.getString(R.string.no_id_user)), rows(list, R.id.tv_name))
        // The time column joins the formatted start and end with a dash, and the end here is the
        // start plus 86400.
        assertEquals("2030/01/01 08:00 - 2030/01/02 08:00", rows(list, R.id.tv_time)[0])

        // Swiping row 1 shows a single menu entry, which tapMenu(0) then taps.
        assertEquals(listOf("删除"), swipe(list, 1))
        backend.reply("v1/lock/deleteUser", "\"\"")
        tapMenu(0)
        val deleted = sent(awaitRequest("v1/lock/deleteUser"))
        assertEquals(109, deleted["deleteUid"].asInt)
        assertEquals(9, deleted["manage_id"].asInt)
        // After the delete, the row leaves the list without the test queuing a new userList reply.
        assertEquals(listOf("李四"), rows(list, R.id.tv_name))

        row(list, 0).performClick()
        backend.reply("v2/manage/userInfo", """{"uid":"108","manage_id":8,"nickname":"李四","mobile":"13900000008","avatar":"","is_face":1}""")
        val setting = keep(Screens.follow(screen)!!) as UserSettingActivity
        assertEquals(8, sent(awaitRequest("v2/manage/userInfo"))["manage_id"].asInt)
        assertEquals("13900000008", setting.findViewById<TextView>(R.id.tv_userphone).text.toString())
        // The userInfo reply carries no times, so the start shown must come from the tapped row's
        // entry.
        assertEquals("2030/01/01 08:00", setting.findViewById<TextView>(R.id.tv_startTime).text.toString())
        setting.type(R.id.tv_endtime, "2030/01/09 08:00")
        // userInfo gave is_face 1, and this tap turns it off, so 0 is saved.
        setting.click(R.id.switchIdCardAndFace)
        // Earlier requests are dropped, so the userList fetch awaited at the end can only be the
        // one made after saving.
        forgetRequests()
        backend.reply("v4/lock/updateUser", "\"\"")
        setting.click(R.id.btn_finish)
        val saved = sent(awaitRequest("v4/lock/updateUser"))
        assertEquals(8, saved["manage_id"].asInt)
        // This screen sends times as strings, unlike the v2 updateUser body in
        // AuthorityManageTest.
        assertEquals("$from", saved["start_time"].asString)
        assertEquals("${Util.String2Integer("2030/01/09 08:00", 9)}", saved["end_time"].asString)
        assertEquals(0, saved["is_face"].asInt)
        assertTrue(setting.isFinishing)
        awaitRequest("v1/lock/userList")
    }

    @Test
    fun aUserIsAddedByPhoneWithAWindowAndIdCheck() {
        storePhoneUser()
        val screen = open(AddUserActivity::class.java, Bundle().apply { putInt("lock_id", 37) })
        // Without a phone number the screen toasts and sends no addUser request.
        screen.click(R.id.btn_finish)
        assertEquals("请输入手机号码！", lastToast())
        assertNull(backend.last("v1/lock/addUser"))

        screen.type(R.id.et_userPhone, "13900000000")
        // switchEffectiveTime reveals the start-time row, and only then is a start typed.
        screen.click(R.id.switchEffectiveTime)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rl_startTime).visibility)
        screen.type(R.id.tv_startTime, "2030/01/01 08:00")
        screen.click(R.id.switchIdCardAndFace)
        backend.reply("v1/lock/addUser", "\"\"")
        screen.click(R.id.btn_finish)
        val added = sent(awaitRequest("v1/lock/addUser"))
        assertEquals("13900000000", added["mobile"].asString)
        // The typed start reaches the server as a string of the parsed value, and the face switch
        // as 1.
        assertEquals("$from", added["start_time"].asString)
        assertEquals(1, added["is_face"].asInt)
        assertEquals(37, added["lock_id"].asInt)
        assertEquals("添加成功！", lastToast())
        assertTrue(screen.isFinishing)
    }
}
