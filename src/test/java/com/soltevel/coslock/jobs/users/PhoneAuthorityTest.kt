/*
 * Robolectric tests that drive PhoneAuthorityActivity as a person would and check the form the app
 * posts to the fake backend. In each test the person types a number, picks a time mode and rights,
 * chooses doors or floors, and taps finish. Each test first calls storeUser and queues the backend
 * replies before the screen can ask for them. It awaits a request before reading a list that
 * request fills. The cases are a time-limited user, a weekly user with its validation toasts, a
 * second administrator, a contact picked from a list, a paid add through WeChat, and the NFC offer
 * of ID registration.
 */
package com.soltevel.coslock.jobs.users

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.IdPayActivity
import com.soltevel.coslock.activity.PhoneAuthorityActivity
import com.soltevel.coslock.activity.UserListActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Giving a person rights on a lock (PhoneAuthorityActivity, "添加用户" of the lock screen). */
class PhoneAuthorityTest : UsersTest() {

    /**
     * One page of two doors. The second has an empty note, so its chip shows the bluetooth name,
     * as the chip assertion expects.
     */
    private val doors = """{"current_page":1,"last_page":1,"data":[{"lock_id":41,"note":"大门","bluetooth":"MVL41","isChecked":"0"},
        {"lock_id":42,"note":"","bluetooth":"MVL42","isChecked":"0"}]}"""

    /**
     * The floor list for lock 37. Tapping row 1 picks the entry with number 2, so the test expects
     * floor "2".
     */
    private val floors = """[{"id":1,"lock_id":37,"number":1,"text":"1","status":"1"},{"id":2,"lock_id":37,"number":2,"text":"2","status":"1"}]"""

    /** The screen as the lock screen's addClick opens it. */
    private fun start(ladder: Int = 0) = open(PhoneAuthorityActivity::class.java, Bundle().apply {
        // The id 37 comes back as lock_id in the posted addUser and addManage forms.
        putInt("id", 37); putInt("password", 1); putInt("card", 1); putInt("fingerprint", 1)
        // A ladder of 1 makes the screen request v4/Lock/getFloorList, which the weekly test
        // awaits before reading the floor grid.
        putInt("isAccessControl", 0); putInt("isLadder", ladder)
    })

    @Test
    fun aTimeLimitedUserWithCardAndPinRightsAndADoorIsAdded() {
        storeUser()
        backend.reply("v4/lock/accessControlListBigNew", doors)
        val screen = lockScreen(FakeLock()).function(R.string.authority)
        assertEquals(PhoneAuthorityActivity::class.java, screen.javaClass)
        // The door chips are only filled after this reply, so the wait comes before reading the
        // recycler.
        awaitRequest("v4/lock/accessControlListBigNew")
        screen.type(R.id.et_number, "13900000000")
        screen.type(R.id.et_note, "阿姨")
        screen.click(R.id.tv_forever)
        val from = screen.findViewById<TextView>(R.id.tv_from).text.toString()
        val to = screen.findViewById<TextView>(R.id.tv_to).text.toString()
        screen.click(R.id.switch3)
        screen.click(R.id.switch4)
        val chips = screen.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("大门", "MVL42"), rows(chips, R.id.tv_name))
        // Selecting chip 0 picks door 41, which is sent as big_lock_ids "41".
        row(chips, 0).findViewById<View>(R.id.tv_name).performClick()
        // With needPay 0 no pay dialog appears, so the screen finishes on its own, which the await
        // at the end checks.
        backend.reply("v4/lock/addUser", """{"needPay":0,"payMoney":0}""")
        screen.click(R.id.tv_finish)
        val added = sent(awaitRequest("v4/lock/addUser"))
        assertEquals("13900000000", added["mobile"].asString)
        assertEquals(37, added["lock_id"].asInt)
        assertEquals(2, added["type"].asInt)
        assertEquals(Util.String2Integer(from, 8), added["start_time"].asInt)
        assertEquals(Util.String2Integer(to, 8), added["end_time"].asInt)
        assertEquals(1, added["card_power"].asInt)
        assertEquals(1, added["power_password"].asInt)
        assertEquals(0, added["is_face"].asInt)
        assertEquals("阿姨", added["note"].asString)
        assertEquals("41", added["big_lock_ids"].asString)
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun aWeeklyUserNeedsADayAndAnEndAfterTheStart() {
        storeUser()
        backend.reply("v4/Lock/getFloorList", floors)
        val screen = start(ladder = 1)
        screen.type(R.id.et_number, "13900000000")
        screen.click(R.id.tv_custom)
        screen.click(R.id.tv_finish)
        assertEquals("请至少选择一周的某一天作为循环条件", lastToast())
        screen.click(R.id.tv_mon)
        screen.click(R.id.tv_wed)
        screen.click(R.id.tv_finish)
        assertEquals("结束时间必须大于开始时间", lastToast())
        assertNull(backend.last("v4/lock/addUser"))

        screen.click(R.id.fl_to)
        val wheel = dialogWith(R.id.wheel_picker)!!
        // Spinning 18 rows from the top shows "18:00" on tv_to. The start stays at "0:00", which
        // is sent as day_start_time.
        spin(wheel.findViewById(R.id.wheel_picker), 18)
        wheel.findViewById<View>(R.id.wh_sure).performClick()
        assertEquals("18:00", screen.findViewById<TextView>(R.id.tv_to).text.toString())
        // The floor grid is read only after its list request has been answered.
        awaitRequest("v4/Lock/getFloorList")
        val grid = screen.findViewById<RecyclerView>(R.id.rv_ladder)
        row(grid, 1).findViewById<View>(R.id.fl_bg).performClick()
        backend.reply("v4/lock/addUser", """{"needPay":0,"payMoney":0}""")
        screen.click(R.id.tv_finish)
        val added = sent(awaitRequest("v4/lock/addUser"))
        // Monday and Wednesday become week_days "1,3", and the custom mode posts type 4.
        assertEquals(4, added["type"].asInt)
        assertEquals("1,3", added["week_days"].asString)
        assertEquals("0:00", added["day_start_time"].asString)
        assertEquals("18:00", added["day_end_time"].asString)
        assertEquals("2", added["floor"].asString)
    }

    @Test
    fun aSecondAdministratorAndAnEmptyNumber() {
        storeUser()
        val screen = start()
        screen.click(R.id.tv_finish)
        assertEquals(screen.getString(R.string.id), lastToast())
        screen.type(R.id.et_number, "13900000000")
        screen.click(R.id.switch1)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_no_admin).visibility)
        // The reply's data is an empty JSON string, which still counts as success and gives the
        // add_success toast.
        backend.reply("v3/lock/addManage", "\"\"")
        screen.click(R.id.tv_finish)
        val admin = sent(awaitRequest("v3/lock/addManage"))
        assertEquals("13900000000", admin["mobile"].asString)
        assertEquals(37, admin["lock_id"].asInt)
        assertEquals(screen.getString(R.string.add_success), lastToast())
        assertNull(backend.last("v4/lock/addUser"))
    }

    @Test
    fun aContactPickedFromTheListFillsTheNumber() {
        storeUser()
        val screen = start()
        screen.click(R.id.iv_click)
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(UserListActivity::class.java.name, asked.intent.component!!.className)
        // The one contact has an empty nickname, so its row shows R.string.no_id_user.
        backend.reply("v4/user/contactsList", """{"current_page":1,"last_page":1,"data":[{"uid":77,"nickname":"","avatar":""}]}""")
        val contacts = keep(Screens.start(asked.intent))
        awaitRequest("v4/user/contactsList")
        val list = contacts.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf(contacts.getString(R.string.no_id_user)), rows(list, R.id.tv_nick))
        row(list, 0).findViewById<View>(R.id.fl_main).performClick()
        assertTrue(contacts.isFinishing)
        // Robolectric does not return the result by itself, so the finished screen's result code
        // and intent are handed back. et_number then holds the contact's uid, "77".
        shadowOf(screen).receiveResult(asked.intent, shadowOf(contacts).resultCode, shadowOf(contacts).resultIntent)
        assertEquals("77", screen.findViewById<TextView>(R.id.et_number).text.toString())
    }

    @Test
    fun aPaidAddOpensWeChatAndClosesWhenPaid() {
        storeUser()
        val screen = start()
        screen.type(R.id.et_number, "13900000000")
        backend.reply("v4/lock/addUser", """{"needPay":1,"payMoney":30,"payData":$prepay}""")
        screen.click(R.id.tv_finish)
        awaitRequest("v4/lock/addUser")
        val pay = dialogWith(R.id.tv_pay)!!
        assertEquals("30", pay.findViewById<TextView>(R.id.tv_pay1).text.toString())
        pay.findViewById<View>(R.id.tv_pay).performClick()
        assertFalse(pay.isShowing)
        weChatAnswers(0)
        assertEquals("支付成功", lastToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    fun onAPhoneWithNfcTheUserCanGoOnToIdRegistration() {
        storeUser()
        shadowOf(Screens.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val screen = start()
        screen.type(R.id.et_number, "13900000000")
        backend.reply("v4/lock/addUser", """{"needPay":0,"payMoney":0}""")
        screen.click(R.id.tv_finish)
        awaitRequest("v4/lock/addUser")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_ch).visibility)
        assertFalse(screen.isFinishing)
        screen.click(R.id.tv_ch_id)
        val id = shadowOf(screen).nextStartedActivity
        assertEquals(IdPayActivity::class.java.name, id.component!!.className)
        assertEquals("13900000000", id.getStringExtra("phone"))
    }
}
