/*
 * Drives the fingerprint screens of a lock against the stubbed backend and a FakeLock, with a user
 * stored before each test. Each test queues a reply with backend.reply before the action that
 * sends the request, then reads what the app posted through awaitRequest and Desk.sent. The open
 * helper builds FingerPrintManageActivity with the lock screen's extras and a two-row list:
 * fingerprint 7, then fingerprint 8, which is already in duress mode. Later tests address those
 * fingerprints as rows 0 and 1. Lock traffic is checked through lock.sent("0a") attributes and
 * driven by lock.notify frames.
 */
package com.soltevel.coslock.jobs.cards

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddFingerPrintManagerActivity
import com.soltevel.coslock.activity.FingerActivity
import com.soltevel.coslock.activity.FingerSetActivity
import com.soltevel.coslock.activity.FingerPrintManageActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Fingerprints of a lock (FingerPrintManageActivity, lock screen > 指纹) and their enrolment. */
class FingerprintTest : AppTest() {

    /**
     * One list row as JSON. Only fingerprint_id, note and is_coercion vary; manage_id is fixed at
     * 101 to match the extras.
     */
    private fun finger(id: Int, note: String, coercion: Int = 0) =
        """{"fingerprint_id":$id,"is_admin":1,"manage_id":101,"start_time":0,"end_time":0,"status":1,"note":"$note",""" +
            """"avatar":"","mobile":"","uid":12,"is_coercion":$coercion}"""

    /** The extras BluetoothActivity.fingerprintClick gives. */
    private fun extras(intent: Intent, lock: FakeLock) = intent.putExtra("mac_id", lock.macId).putExtra("manage_id", 101)
        .putExtra("isAdmin", 1).putExtra("bluetooth", lock.name)

    /**
     * The list reply is queued before setup(), because creating the activity sends the getList
     * request. The assertion proves that the manage_id extra reached that request.
     */
    private fun open(lock: FakeLock): FingerPrintManageActivity {
        backend.reply("v4/lock/fingerprint/getList", """{"data":[${finger(7, "右手食指")},${finger(8, "左手拇指", 1)}],"current_page":1,"last_page":1}""")
        val page = Robolectric.buildActivity(FingerPrintManageActivity::class.java,
            extras(Intent(Screens.app, FingerPrintManageActivity::class.java), lock)).setup().get()
        assertEquals(101, Desk.sent(awaitRequest("v4/lock/fingerprint/getList"))["manage_id"].asInt)
        return page
    }

    /**
     * Runs before every test, so each screen starts with a stored user.
     */
    @Before
    fun user() {
        storeUser()
    }

    /**
     * Rows follow the order of the server list. The add button must start the enrolment with the
     * same mac_id, bluetooth name and manage_id the page was opened with.
     */
    @Test
    fun fingerprintsAreListedAndAddOpensTheEnrolment() {
        val lock = FakeLock()
        val page = open(lock)
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("右手食指", "左手拇指"), Screens.rows(list, R.id.tv_name))
        page.click(R.id.iv_add)
        val add = shadowOf(page).nextStartedActivity
        assertEquals(AddFingerPrintManagerActivity::class.java.name, add.component!!.className)
        assertEquals(listOf(lock.macId, lock.name), listOf("mac_id", "bluetooth").map { add.getStringExtra(it) })
        assertEquals(101, add.getIntExtra("manage_id", 0))
    }

    /**
     * Deleting goes in this order: the server first, then the reply's sendLockData to the lock
     * (attribute 18 carrying the reply's value), then a notify with action remove, then a reload
     * of the list.
     */
    @Test
    fun aFingerprintIsDeletedOnTheLockThenOnTheServer() {
        val lock = FakeLock(name = "COS-L1")
        val page = open(lock)
        backend.reply("v4/lock/removeFingerprint", """{"fingerprint_id":7,"sendLockData":[{"k":"18","v":"0007","l":"4"}]}""")
        // Clearing the log after queuing the reply means awaitRequest can only match the delete
        // that this swipe sends.
        backend.requests().clear()
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 0, 0)
        assertEquals(7, Desk.sent(awaitRequest("v4/lock/removeFingerprint"))["fingerprint_id"].asInt)
        // The await polls until the lock has received the frame. single() then fails if more than
        // one frame went out.
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertEquals(mapOf("18" to "0007"), lock.sent("0a").single().attrs)
        val notify = Desk.sent(awaitRequest("v4//lock/fingerprint/notify"))
        assertEquals(listOf("7", "remove"), listOf("fingerprint_id", "action").map { notify[it].asString })
        awaitRequest("v4/lock/fingerprint/getList")
        // the lock still connected, nothing to send: the screen is not left behind the progress dialog
        backend.reply("v4/lock/removeFingerprint", """{"fingerprint_id":8,"sendLockData":[]}""")
        backend.requests().clear()
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 1, 0)
        awaitRequest("v4/lock/removeFingerprint")
        // This is checked once the second delete request has been seen: with an empty sendLockData
        // the lock keeps its connection and no progress dialog may still be showing.
        assertTrue(lock.connected)
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
    }

    /**
     * Row 0 (fingerprint 7) is set to duress with is_coercion 1 and its name turns red. Row 1
     * (fingerprint 8, already in duress) then sends 0. The server refuses it, the toast shows the
     * refusal and the name stays red.
     */
    @Test
    fun duressModeIsSetAndCancelled() {
        val page = open(FakeLock())
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        Cards.swipeMenu(list, 0, 1)
        val set = Desk.sent(awaitRequest("v4/lock/setCoercionStatus"))
        assertEquals(listOf(7, 1), listOf("fingerprint_id", "is_coercion").map { set[it].asInt })
        assertEquals(page.getColor(R.color.red), Screens.row(list, 0).findViewById<TextView>(R.id.tv_name).currentTextColor)
        backend.requests().clear()
        // The message given to the refusal is the text the toast must show after the next request.
        Desk.refuse(backend, "v4/lock/setCoercionStatus", "无权限")
        Cards.swipeMenu(list, 1, 1)
        assertEquals(0, Desk.sent(awaitRequest("v4/lock/setCoercionStatus"))["is_coercion"].asInt)
        assertEquals("无权限", lastToast())
        assertEquals(page.getColor(R.color.red), Screens.row(list, 1).findViewById<TextView>(R.id.tv_name).currentTextColor)
    }

    /**
     * Needs no lock. The timed option shows both the from and to fields, and the permanent option
     * hides them again.
     */
    @Test
    fun remoteFingerprintAuthorisationOffersPermanentOrTimed() {
        val landing = Robolectric.buildActivity(FingerActivity::class.java, Intent(Screens.app, FingerActivity::class.java)).setup().get()
        landing.click(R.id.iv_add)
        val set = Screens.follow(landing) as FingerSetActivity
        set.click(R.id.tv_limit)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.fl_from, R.id.fl_to).map { set.findViewById<View>(it).visibility })
        set.click(R.id.tv_forever)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.fl_from, R.id.fl_to).map { set.findViewById<View>(it).visibility })
    }

    /**
     * An empty note is refused before any request is sent. Step one then posts the note and time
     * range and its sendLockData goes to the lock. Each encrypted press report from the lock is
     * decrypted by the server, and step 0 ends the enrolment.
     */
    @Test
    fun aFingerIsEnrolledOnTheLockStepByStep() {
        val lock = FakeLock(name = "COS-L1")
        val screen = Robolectric.buildActivity(AddFingerPrintManagerActivity::class.java,
            extras(Intent(Screens.app, AddFingerPrintManagerActivity::class.java), lock)).setup()
        val page = screen.get()
        page.click(R.id.tv_next)
        assertEquals("请先输入备注", lastToast())
        // assertNull proves step one was never requested while the note was empty.
        assertNull(backend.last("v4/lock/addFingerprintStepOne"))

        backend.reply("v4/lock/addFingerprintStepOne", """{"fingerprint_id":9,"sendLockData":[{"k":"17","v":"00","l":"3"}]}""")
        page.type(R.id.et_pwd, "右手中指")
        // switch1 makes the range timed. The start is read back from tv_from so the test does not
        // depend on the clock. end_time must then be start plus 86400.
        page.click(R.id.switch1)
        val from = Util.String2Integer(page.findViewById<TextView>(R.id.tv_from).text.toString(), 8)
        page.click(R.id.tv_next)
        val one = Desk.sent(awaitRequest("v4/lock/addFingerprintStepOne"))
        assertEquals(listOf(lock.macId, "右手中指"), listOf("mac_id", "note").map { one[it].asString })
        assertEquals(listOf(from, from + 86400), listOf("start_time", "end_time").map { one[it].asInt })
        // Waits for the page's isNotify flag before any frame is sent to it.
        assertTrue(await { page.isNotify })
        assertEquals(mapOf("17" to "00"), lock.sent("0a").single().attrs)

        // each press: the lock reports its step (encrypted), the server reads it
        val press = "0123456789abcdef0123456789abcdef"
        // The decrypted string's last byte is the step. For example, "0000000002" gives step 2 and
        // "000000000A" gives 10. tv_status counts the presses instead (1, then 2), while the
        // notify request carries the step itself.
        backend.reply("v4/str/decrypt", "\"0000000002\"")
        lock.notify(FakeLock.frame("0a", "17" to press))
        // The page sends the press payload unchanged to the server for decryption.
        assertEquals(press, Desk.sent(awaitRequest("v4/str/decrypt"))["str"].asString)
        assertEquals("请刷手指（1）", page.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(2, Desk.sent(awaitRequest("v4//lock/fingerprint/notify"))["step"].asInt)
        // the step is a hex byte
        backend.requests().clear()
        backend.reply("v4/str/decrypt", "\"000000000A\"")
        lock.notify(FakeLock.frame("0a", "17" to press))
        assertEquals(10, Desk.sent(awaitRequest("v4//lock/fingerprint/notify"))["step"].asInt)
        assertEquals("请刷手指（2）", page.findViewById<TextView>(R.id.tv_status).text.toString())

        backend.requests().clear()
        // A step of 0 ends the enrolment: the success text is shown, a notify with step 0 is sent
        // and the page finishes.
        backend.reply("v4/str/decrypt", "\"0000000000\"")
        lock.notify(FakeLock.frame("0a", "17" to press))
        awaitRequest("v4/str/decrypt")
        assertEquals("指纹添加成功", page.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(0, Desk.sent(awaitRequest("v4//lock/fingerprint/notify"))["step"].asInt)
        assertTrue(page.isFinishing)
    }
}
