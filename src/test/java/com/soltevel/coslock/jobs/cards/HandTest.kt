/*
 * Drives the palm-vein screens of a lock against the stubbed backend and a FakeLock, with a stored
 * user for each test. open builds HandActivity with a two-row list (palms 5 and 6) and lora set to
 * "0". enrol fills in AddHandActivity until the lock has received the start frame. Tests then act
 * on rows through the swipe menu, or on the lock through notify frames, and check the requests
 * posted. A dialog offers two ways to delete, Bluetooth or gateway, and each uses its own
 * endpoint.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddHandActivity
import com.soltevel.coslock.activity.HandActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Palm veins of a lock (HandActivity, lock screen > 掌静脉) and their enrolment (AddHandActivity). */
class HandTest : AppTest() {

    /**
     * id and palm_id both take the palm argument, so rows 0 and 1 carry palm ids 5 and 6.
     */
    private fun palm(palm: Int, note: String, coercion: Int = 0) =
        """{"id":$palm,"face_id":0,"uid":12,"note":"$note","face_img":"","start_time":0,"end_time":0,"is_remote":0,""" +
            """"palm_id":$palm,"is_coercion":$coercion,"avatar":""}"""

    /** HandActivity as BluetoothActivity.dealAct starts it for a lock without LoRa gateway. */
    private fun open(lock: FakeLock): HandActivity {
        // Queued before setup(), because creating the activity requests the list. The manage_id
        // extra (101) must reach that request.
        backend.reply("v4/lock/palmList", """{"data":[${palm(5, "右手")},${palm(6, "左手")}],"current_page":1,"last_page":1}""")
        val intent = Intent(Screens.app, HandActivity::class.java).putExtra("mac", lock.macId).putExtra("lora", "0")
            .putExtra("id", 1).putExtra("manage_id", 101)
        val page = Robolectric.buildActivity(HandActivity::class.java, intent).setup().get()
        assertEquals(101, Desk.sent(awaitRequest("v4/lock/palmList"))["manage_id"].asInt)
        return page
    }

    /**
     * The id extra (101) comes back as manage_id in launchPalmRecognitionAdd, along with the mac,
     * the note and start and end times of 0. The second panel shows once the lock has got the 1d
     * frame.
     */
    private fun enrol(lock: FakeLock): AddHandActivity {
        val page = Robolectric.buildActivity(AddHandActivity::class.java,
            Intent(Screens.app, AddHandActivity::class.java).putExtra("mac", lock.macId).putExtra("id", 101)).setup().get()
        // Queued after setup() but before the click that sends it. palm_id 7 is the id that a
        // later refusal must report back.
        backend.reply("v4/lock/launchPalmRecognitionAdd", """{"palm_id":7,"sendLockData":[{"k":"1d","v":"00","l":"3"}]}""")
        page.type(R.id.et_pwd, "右手")
        page.click(R.id.tv_next)
        val add = Desk.sent(awaitRequest("v4/lock/launchPalmRecognitionAdd"))
        assertEquals(listOf(lock.macId, "右手"), listOf("mac_id", "note").map { add[it].asString })
        assertEquals(listOf(0, 0), listOf("start_time", "end_time").map { add[it].asInt })
        assertEquals(101, add["manage_id"].asInt)
        assertTrue(await { page.findViewById<View>(R.id.rl_second).visibility == View.VISIBLE })
        assertEquals(mapOf("1d" to "00"), lock.sent("0a").single().attrs)
        return page
    }

    @Before
    fun user() {
        storeUser()
    }

    /**
     * Add must pass the same mac, and the manage id 101 under the id extra, on to AddHandActivity.
     */
    @Test
    fun palmsAreListedAndAddOpensTheEnrolment() {
        val lock = FakeLock()
        val page = open(lock)
        assertEquals(listOf("右手", "左手"), Screens.rows(page.findViewById(R.id.recyclerView), R.id.tv_note))
        page.click(R.id.iv_add)
        val add = shadowOf(page).nextStartedActivity
        assertEquals(AddHandActivity::class.java.name, add.component!!.className)
        assertEquals(lock.macId, add.getStringExtra("mac"))
        assertEquals(101, add.getIntExtra("id", 0))
    }

    /**
     * The swipe opens a choice dialog. tv_ble deletes by Bluetooth in this order: removePalm on
     * the server, its sendLockData to the lock, removePalmNotify with action remove, then a reload
     * of the list.
     */
    @Test
    fun aPalmIsDeletedOnTheLockByBluetooth() {
        val lock = FakeLock()
        val page = open(lock)
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 0, 0)
        // Queued after the swipe but before the dialog click, because only the click sends the
        // request.
        backend.reply("v4//lock/removePalm", """{"sendLockData":[{"k":"1e","v":"0005","l":"4"}]}""")
        Screens.dialog()!!.findViewById<View>(R.id.tv_ble).performClick()
        assertEquals(5, Desk.sent(awaitRequest("v4//lock/removePalm"))["palm_id"].asInt)
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertEquals(mapOf("1e" to "0005"), lock.sent("0a").single().attrs)
        val notify = Desk.sent(awaitRequest("v4//lock/removePalmNotify"))
        assertEquals(listOf("5", "remove"), listOf("palm_id", "action").map { notify[it].asString })
        awaitRequest("v4/lock/palmList")
    }

    @Test
    fun aPalmIsDeletedThroughTheGateway() {
        relay
        val page = open(FakeLock())
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 1, 0)
        Screens.dialog()!!.findViewById<View>(R.id.tv_gateway).performClick()
        // tv_gateway sends delPalm for row 1 (palm 6) with isGateWay 1 and is_lora_send 0.
        val sent = Desk.sent(awaitRequest("v4/lock/delPalm"))
        assertEquals(listOf(6, 1, 0), listOf("palm_id", "isGateWay", "is_lora_send").map { sent[it].asInt })
        // the lock's answer comes by the relay; the list is read again
        backend.requests().clear()
        // Each poll runs the main looper for up to a second so delayed work can happen. Because
        // the log was cleared, only a new palmList request ends the wait.
        assertTrue(await { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); backend.last("v4/lock/palmList") != null })
    }

    @Test
    fun duressModeOfAPalmIsSet() {
        val page = open(FakeLock())
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        // The second swipe-menu action on row 1 asks for duress on palm 6 with is_coercion 1.
        Cards.swipeMenu(list, 1, 1)
        val set = Desk.sent(awaitRequest("v4/lock/setCoercionStatus"))
        assertEquals(listOf(6, 1), listOf("palm_id", "is_coercion").map { set[it].asInt })
    }

    @Test
    fun aPalmIsEnrolledOnTheLock() {
        val lock = FakeLock()
        val page = enrol(lock)
        // A 1d frame with 00 closes the page without asking the server to forget the palm.
        lock.notify(FakeLock.frame("0a", "1d" to "00"))
        assertTrue(await { page.isFinishing })
        assertNull(backend.last("v4//lock/removePalmNotify"))
    }

    @Test
    fun aPalmTheLockRefusesIsForgotten() {
        val lock = FakeLock()
        val page = enrol(lock)
        // A 1d frame with 01 makes the page report palm 7 from the enrolment reply for removal and
        // show the failure text.
        lock.notify(FakeLock.frame("0a", "1d" to "01"))
        assertEquals(7, Desk.sent(awaitRequest("v4//lock/removePalmNotify"))["palm_id"].asInt)
        assertEquals("添加失败", page.findViewById<TextView>(R.id.tv_status).text.toString())
        // once the server has forgotten it, the screen closes
        assertTrue(await { page.isFinishing })
    }
}
