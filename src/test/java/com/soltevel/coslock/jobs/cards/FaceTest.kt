/*
 * Tests FaceActivity, which lists a lock's faces and deletes them, and AddFaceByBlueActivity,
 * which enrols a face on the lock or hands off to FaceSetActivity. Both screens get the extras
 * from extras, which carry lock 1, manage_id 101 and the fake lock's mac and name. A delete first
 * asks the backend for the data to send and writes it to the lock as message 0a. It then reports
 * back and reloads the list. Enrolment follows the lock's 0a notices, asking v4/str/decrypt to
 * read each one, and closes when the enrolment ends.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddFaceByBlueActivity
import com.soltevel.coslock.activity.FaceActivity
import com.soltevel.coslock.activity.FaceSetActivity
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

/** Faces of a face lock (FaceActivity, lock screen > 人脸) and their enrolment on the lock (AddFaceByBlueActivity). */
class FaceTest : AppTest() {

    /**
     * JSON for one face. remote sets is_remote, which decides how the face is deleted.
     */
    private fun face(id: Int, faceId: Int, note: String, remote: Int) =
        """{"id":$id,"face_id":$faceId,"uid":12,"note":"$note","face_img":"","start_time":0,"end_time":0,"is_remote":$remote,""" +
            """"palm_id":0,"is_coercion":0,"avatar":""}"""

    /** The extras BluetoothActivity.dealAct gives a lock without gateway. */
    private fun extras(intent: Intent, lock: FakeLock, version: Int = 1) = intent.putExtra("mac", lock.macId).putExtra("version", version)
        .putExtra("id", 1).putExtra("lora", "0").putExtra("isGate", 0).putExtra("bluetooth", lock.name).putExtra("manage_id", 101)

    /**
     * Opens the list with face 21 (face_id 3, local) and face 22 (face_id 4, remote), and checks
     * that the list is fetched by manage_id 101.
     */
    private fun open(lock: FakeLock): FaceActivity {
        backend.reply("v4/lock/faceListNew", """{"data":[${face(21, 3, "张三", 0)},${face(22, 4, "李四", 1)}],"current_page":1,"last_page":1}""")
        val page = Robolectric.buildActivity(FaceActivity::class.java, extras(Intent(Screens.app, FaceActivity::class.java), lock)).setup().get()
        assertEquals(101, Desk.sent(awaitRequest("v4/lock/faceListNew"))["manage_id"].asInt)
        return page
    }

    /**
     * Stores the user before each test, since every screen calls the backend as that user.
     */
    @Before
    fun user() {
        storeUser()
    }

    @Test
    fun facesAreListedAndAddOpensTheEnrolment() {
        val lock = FakeLock()
        val page = open(lock)
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("张三", "李四"), Screens.rows(list, R.id.tv_note))
        // Only the remote face, row 1, shows tv_mark.
        assertEquals(View.VISIBLE, Screens.row(list, 1).findViewById<View>(R.id.tv_mark).visibility)
        page.click(R.id.iv_add)
        val add = shadowOf(page).nextStartedActivity
        assertEquals(AddFaceByBlueActivity::class.java.name, add.component!!.className)
        // The lock's mac, lora and manage_id are passed on to the enrolment screen.
        assertEquals(listOf(lock.macId, "0"), listOf("mac", "lora").map { add.getStringExtra(it) })
        assertEquals(101, add.getIntExtra("manage_id", 0))
    }

    @Test
    fun aFaceEnrolledOnTheLockIsDeletedThere() {
        val lock = FakeLock()
        val page = open(lock)
        // sendLockData holds the k/v pairs to write to the lock.
        backend.reply("v4/lock/removeFace", """{"sendLockData":[{"k":"24","v":"0003","l":"4"}]}""")
        backend.requests().clear()
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 0, 0)
        // A local face is removed by its face_id, 3, with no dialog asked.
        assertEquals(3, Desk.sent(awaitRequest("v4/lock/removeFace"))["face_id"].asInt)
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        // The reply's pair 24 → 0003 is written to the lock as message 0a.
        assertEquals(mapOf("24" to "0003"), lock.sent("0a").single().attrs)
        val notify = Desk.sent(awaitRequest("v4/lock/removeFaceNotify"))
        // The notify request follows the lock write, with action "remove".
        assertEquals(listOf("3", "remove"), listOf("face_id", "action").map { notify[it].asString })
        awaitRequest("v4/lock/faceListNew")
    }

    @Test
    fun anAuthorisedFaceIsTakenOffTheLockByBluetooth() {
        val lock = FakeLock()
        val page = open(lock)
        // Row 1 is the remote face, so a dialog asks how to delete it.
        Cards.swipeMenu(page.findViewById(R.id.recyclerView), 1, 0)
        val dialog = Screens.dialog()!!
        assertEquals("选择删除方式", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        backend.reply("v4/Lock/delPasswordFace", """{"k":"26","v":"0004","l":"4"}""")
        backend.requests().clear()
        dialog.findViewById<View>(R.id.tv_ble).performClick()
        // The remote face is deleted by its record id, 22, not its face_id, 4.
        assertEquals(22, Desk.sent(awaitRequest("v4/Lock/delPasswordFace"))["id"].asInt)
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertEquals(mapOf("26" to "0004"), lock.sent("0a").single().attrs)
        // The authorisation is deleted only after the lock write.
        assertEquals(22, Desk.sent(awaitRequest("v4/lock/deleteEmpowerFace"))["id"].asInt)
        awaitRequest("v4/lock/faceListNew")
    }

    @Test
    fun aFaceIsEnrolledOnTheLockFollowingItsPrompts() {
        val lock = FakeLock()
        val screen = Robolectric.buildActivity(AddFaceByBlueActivity::class.java,
            extras(Intent(Screens.app, AddFaceByBlueActivity::class.java), lock)).setup()
        val page = screen.get()
        page.click(R.id.tv_next)
        assertEquals("请输入人脸备注", lastToast())
        // Without a note nothing is sent.
        assertNull(backend.last("v4/lock/launchFaceRecognitionAdd"))

        backend.reply("v4/lock/launchFaceRecognitionAdd", """{"sendLockData":[{"k":"25","v":"00","l":"3"}]}""")
        page.type(R.id.et_pwd, "王五")
        // switch1 makes the face time-limited.
        page.click(R.id.switch1)
        val from = Util.String2Integer(page.findViewById<TextView>(R.id.tv_from).text.toString(), 8)
        page.click(R.id.tv_next)
        val add = Desk.sent(awaitRequest("v4/lock/launchFaceRecognitionAdd"))
        assertEquals(listOf(lock.macId, "王五"), listOf("mac_id", "note").map { add[it].asString })
        // The end time is start plus 86400 seconds, so a limit of one day from tv_from.
        assertEquals(listOf(from, from + 86400), listOf("start_time", "end_time").map { add[it].asInt })
        // rl_second shows once the lock has been told to start enrolling.
        assertTrue(await { page.findViewById<View>(R.id.rl_second).visibility == View.VISIBLE })
        assertEquals(mapOf("25" to "00"), lock.sent("0a").single().attrs)

        val token = "00112233445566778899aabbccddeeff"
        backend.reply("v4/str/decrypt", "\"0000000002\"")
        lock.notify(FakeLock.frame("0a", "25" to token))
        // Each notice from the lock is sent to v4/str/decrypt exactly as received.
        assertEquals(token, Desk.sent(awaitRequest("v4/str/decrypt"))["str"].asString)
        // A decrypt result of "0000000002" shows a head-turn prompt in tv_status.
        assertEquals("左偏头", page.findViewById<TextView>(R.id.tv_status).text.toString())
        backend.requests().clear()
        backend.reply("v4/str/decrypt", "\"0000000000\"")
        // The same notice again, now decrypted to "0000000000", ends the enrolment.
        lock.notify(FakeLock.frame("0a", "25" to token))
        awaitRequest("v4/str/decrypt")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aStoredFaceCanBeAuthorisedInstead() {
        val lock = FakeLock()
        val page = Robolectric.buildActivity(AddFaceByBlueActivity::class.java,
            extras(Intent(Screens.app, AddFaceByBlueActivity::class.java), lock, version = 3)).setup().get()
        // On version 3, iv_send hands off to FaceSetActivity for a result.
        page.click(R.id.iv_send)
        val set = shadowOf(page).nextStartedActivityForResult
        assertEquals(FaceSetActivity::class.java.name, set.intent.component!!.className)
        assertEquals(3, set.intent.getIntExtra("version", 0))
        // the face authorised there closes the enrolment too
        shadowOf(page).receiveResult(set.intent, 1001, null)
        assertTrue(page.isFinishing)
    }
}
