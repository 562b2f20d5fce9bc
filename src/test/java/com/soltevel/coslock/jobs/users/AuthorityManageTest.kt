/*
 * Tests AuthorityManageActivity, which loads one user's rights from userInfo. With the ladder
 * extra set, it also loads the lock's floor list. Switches, door chips, floors, days, times and a
 * note can then be edited. Saving goes to updateUser, or to addManage when the user was switched
 * to admin. The title's delete goes to deleteManage, and a change that needs payment opens a pay
 * dialog instead of closing. user() builds the userInfo reply and start() opens the screen for
 * user 8 with the list's extras. The first test instead reaches the screen from a row of
 * UserManageActivity.
 */
package com.soltevel.coslock.jobs.users

import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AuthorityManageActivity
import com.soltevel.coslock.activity.UserManageActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One user's rights on a lock (AuthorityManageActivity, a row of the lock's users). */
class AuthorityManageTest : UsersTest() {

    /**
     * Used as a start time. Adding 86400 gives the same time one day later, as the list screen's
     * time column in ManagUserTest shows.
     */
    private val from = Util.String2Integer("2030/01/01 08:00", 9)

    /**
     * Only type 2 gets times, starting at from and ending one day later; every other type gets 0
     * for both. card_power 1 and power_password 0 are the starting states the first test flips.
     */
    private fun user(type: Int = 2, admin: Int = 0, days: String = "", dayFrom: String = "", dayTo: String = "", floor: String = "") = """
        {"manage_id":8,"uid":108,"nickname":"李四","avatar":"","mobile":"13900000000","start_time":"${if (type == 2) from else 0}",
         "end_time":"${if (type == 2) from + 86400 else 0}","type":$type,"card_power":1,"fingerprint_power":0,"power_password":0,
         "is_face":0,"is_admin":$admin,"mobile_password_power":0,"week_days":"$days","day_start_time":"$dayFrom",
         "day_end_time":"$dayTo","big_lock_ids":"41","note":"阿姨","floor":"$floor"}"""

    /**
     * Two doors on one page. The user already holds 41 in big_lock_ids, so tapping the second chip
     * adds 42.
     */
    private val doors = """{"current_page":1,"last_page":1,"data":[{"lock_id":41,"note":"大门","bluetooth":"MVL41"},
        {"lock_id":42,"note":"侧门","bluetooth":"MVL42"}]}"""

    /** The screen as the users list (UserManageActivity) opens it for user 8. */
    private fun start(ladder: Int = 0) = open(AuthorityManageActivity::class.java, Bundle().apply {
        putInt("id", 37); putInt("mId", 8); putInt("p", 1); putInt("c", 1); putInt("f", 1)
        // isLadder is the only extra the tests vary: 1 makes the screen fetch getFloorList.
        putInt("mobile_password_power", 0); putInt("isAccessControl", 0); putInt("isLadder", ladder)
    })

    @Test
    fun rightsOfAUserFromTheUsersListAreChangedAndSaved() {
        storeUser()
        // Queued before opening because the users list fetches its first page as it starts.
        backend.reply("v4/lock/manageList", """{"current_page":1,"last_page":1,"data":[{"manage_id":8,"uid":108,"nickname":"李四",
            "avatar":"","note":"","is_admin":0,"adminname":"","type":1,"start_time":"0","end_time":"0","week_days":"",
            "day_start_time":"","day_end_time":"","mobile_password_power":0,"is_access":0}]}""")
        val users = open(UserManageActivity::class.java, Bundle().apply {
            putInt("lock_id", 37); putInt("password", 1); putInt("card", 1); putInt("fingerprint", 1)
            putInt("admin", 1); putInt("isAccessControl", 0); putInt("isLadder", 0)
        })
        awaitRequest("v4/lock/manageList")
        backend.reply("v2/manage/userInfo", user())
        backend.reply("v4/lock/accessControlListBigNew", doors)
        row(users.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.fl_root).performClick()
        // The screen the row tap started, taken from the users list.
        val screen = keep(Screens.follow(users)!!)
        assertEquals(8, sent(awaitRequest("v2/manage/userInfo"))["manage_id"].asInt)
        awaitRequest("v4/lock/accessControlListBigNew")
        assertEquals("李四", screen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("2030/01/01 08:00", screen.findViewById<TextView>(R.id.tv_from).text.toString())
        // switch4 starts on from card_power 1, and switch5 starts off from power_password 0.
        assertTrue(screen.findViewById<Switch>(R.id.switch4).isChecked)
        assertFalse(screen.findViewById<Switch>(R.id.switch5).isChecked)

        // Flipping both switches is what saves card_power as 0 and power_password as 1 below.
        screen.click(R.id.switch4)
        screen.click(R.id.switch5)
        val doorChips = screen.findViewById<RecyclerView>(R.id.recycler)
        row(doorChips, 1).findViewById<View>(R.id.tv_name).performClick()
        screen.type(R.id.et_note, "保姆")
        screen.type(R.id.tv_to, "2030/01/05 20:00")
        backend.reply("v2/lock/updateUser", """{"needPay":0,"payMoney":0}""")
        screen.click(R.id.tv_finish)
        // Saving also posts lockUpdate for lock 37, on a path with a double slash.
        assertEquals(37, sent(awaitRequest("v4//lock/lockUpdate"))["lock_id"].asInt)
        val saved = sent(awaitRequest("v2/lock/updateUser"))
        assertEquals(8, saved["manage_id"].asInt)
        assertEquals(2, saved["type"].asInt)
        // The start is unchanged from userInfo; only the end takes the typed time.
        assertEquals(from, saved["start_time"].asInt)
        assertEquals(Util.String2Integer("2030/01/05 20:00", 9), saved["end_time"].asInt)
        assertEquals(0, saved["card_power"].asInt)
        assertEquals(1, saved["power_password"].asInt)
        assertEquals("保姆", saved["note"].asString)
        // 41 came from userInfo and 42 from the chip tap.
        assertEquals("41,42", saved["big_lock_ids"].asString)
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun aWeeklyUserKeepsDaysHoursAndFloors() {
        storeUser()
        // A weekly user (type 4) on days 1 and 3 with daily hours and floor 2. The ladder extra
        // makes the screen also load three floors.
        backend.reply("v2/manage/userInfo", user(type = 4, days = "1,3", dayFrom = "8:00", dayTo = "18:00", floor = "2"))
        backend.reply("v4/Lock/getFloorList", """[{"id":1,"lock_id":37,"number":1,"text":"1","status":"1"},
            {"id":2,"lock_id":37,"number":2,"text":"2","status":"1"},{"id":3,"lock_id":37,"number":3,"text":"3","status":"1"}]""")
        val screen = start(ladder = 1)
        awaitRequest("v4/Lock/getFloorList")
        assertEquals("8:00", screen.findViewById<TextView>(R.id.tv_from).text.toString())
        // Row index 2 is floor 3, and tapping it adds it to the user's floor 2, saved as "2,3".
        row(screen.findViewById(R.id.rv_ladder), 2).findViewById<View>(R.id.fl_bg).performClick()
        screen.click(R.id.fl_to)
        val wheel = dialogWith(R.id.wheel_picker)!!
        // Two steps on the wheel, then its confirm button, set the end hour that tv_to shows as
        // 20:00.
        spin(wheel.findViewById(R.id.wheel_picker), 2)
        wheel.findViewById<View>(R.id.wh_sure).performClick()
        assertEquals("20:00", screen.findViewById<TextView>(R.id.tv_to).text.toString())
        backend.reply("v2/lock/updateUser", """{"needPay":0,"payMoney":0}""")
        screen.click(R.id.tv_finish)
        val saved = sent(awaitRequest("v2/lock/updateUser"))
        assertEquals(4, saved["type"].asInt)
        assertEquals("1,3", saved["week_days"].asString)
        assertEquals("8:00", saved["day_start_time"].asString)
        assertEquals("20:00", saved["day_end_time"].asString)
        assertEquals("2,3", saved["floor"].asString)

        forgetRequests()
        // Tapping Monday and Wednesday again clears the only two days, so saving stops with a
        // toast. forgetRequests just before makes the null check cover only this tap.
        screen.click(R.id.tv_mon)
        screen.click(R.id.tv_wed)
        screen.click(R.id.tv_finish)
        assertEquals("请至少选择一周的某一天作为循环条件", lastToast())
        assertNull(backend.last("v2/lock/updateUser"))
    }

    @Test
    fun aTimedUserKeepsItsTimesWhenAdminIsTurnedOnAndOff() {
        storeUser()
        backend.reply("v2/manage/userInfo", user())
        val screen = start()
        awaitRequest("v2/manage/userInfo")
        // Turning admin on and then off must leave a type-2 user's times in place.
        screen.click(R.id.switch1)
        screen.click(R.id.switch1)
        assertEquals("2030/01/01 08:00", screen.findViewById<TextView>(R.id.tv_from).text.toString())
    }

    @Test
    fun aUserIsMadeSecondAdministrator() {
        storeUser()
        backend.reply("v2/manage/userInfo", user(type = 1))
        val screen = start()
        awaitRequest("v2/manage/userInfo")
        // With switch1 on, saving goes to addManage with the user's mobile and the lock, and
        // updateUser is never called.
        screen.click(R.id.switch1)
        backend.reply("v3/lock/addManage", "\"\"")
        screen.click(R.id.tv_finish)
        val admin = sent(awaitRequest("v3/lock/addManage"))
        assertEquals("13900000000", admin["mobile"].asString)
        assertEquals(37, admin["lock_id"].asInt)
        assertTrue(await { screen.isFinishing })
        assertNull(backend.last("v2/lock/updateUser"))
    }

    @Test
    fun theUserIsTakenOffTheLock() {
        storeUser()
        backend.reply("v2/manage/userInfo", user())
        val screen = start()
        awaitRequest("v2/manage/userInfo")
        // A refused delete toasts and keeps the screen. After the backend is cleared and a success
        // reply queued, the same tap deletes, sending manage_id as a string, and closes.
        refuse("v3/lock/deleteManage", "无权删除")
        screen.click(R.id.tv_title_delete)
        awaitRequest("v3/lock/deleteManage")
        assertEquals("无权删除", lastToast())
        assertFalse(screen.isFinishing)

        backend.clear()
        backend.reply("v3/lock/deleteManage", "\"\"")
        screen.click(R.id.tv_title_delete)
        val deleted = sent(awaitRequest("v3/lock/deleteManage"))
        assertEquals("8", deleted["manage_id"].asString)
        assertEquals(37, deleted["lock_id"].asInt)
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun aChangeThatCostsIsPaidThroughWeChat() {
        storeUser()
        backend.reply("v2/manage/userInfo", user())
        val screen = start()
        awaitRequest("v2/manage/userInfo")
        // needPay 1 shows a pay dialog with payMoney in tv_pay1 instead of closing.
        // weChatAnswers(0) then plays the payment result, and the screen toasts and closes.
        backend.reply("v2/lock/updateUser", """{"needPay":1,"payMoney":12,"payData":$prepay}""")
        screen.click(R.id.tv_finish)
        awaitRequest("v2/lock/updateUser")
        val pay = dialogWith(R.id.tv_pay)!!
        assertEquals("12", pay.findViewById<TextView>(R.id.tv_pay1).text.toString())
        assertFalse(screen.isFinishing)
        pay.findViewById<View>(R.id.tv_pay).performClick()
        weChatAnswers(0)
        assertEquals("支付成功", lastToast())
        assertTrue(screen.isFinishing)
    }
}
