/*
 * Covers authorising a stored face photo for lock 1 from FaceSetActivity, first by Wi-Fi, then by
 * Bluetooth, then through a gateway. It also covers picking that photo from FaceHistoryActivity
 * and uploading a new one in AddFaceActivity. faceSet builds the screen with the extras
 * AddFaceByBlueActivity gives it, and isGate decides whether the gateway option is offered. A
 * successful authorisation ends with result code 1001, which the enrolment screen in FaceTest
 * relies on to close itself. Every test starts with the user stored by the Before method.
 */
package com.soltevel.coslock.jobs.cards

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.config.SelectorProviders
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddFaceActivity
import com.soltevel.coslock.activity.FaceHistoryActivity
import com.soltevel.coslock.activity.FaceSetActivity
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
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A stored face photo authorised for a lock (FaceSetActivity, 添加人脸 > send), the photos kept
 * for that (FaceHistoryActivity) and a new one uploaded (AddFaceActivity).
 */
class FaceSetTest : AppTest() {

    /**
     * JSON for one stored photo with the given id and note, owned by uid 12.
     */
    private fun photo(id: Int, note: String) =
        """{"id":$id,"face_id":0,"uid":12,"note":"$note","face_img":"","start_time":0,"end_time":0,"is_remote":1,"palm_id":0,"is_coercion":0,"avatar":""}"""

    /** FaceSetActivity as AddFaceByBlueActivity starts it (lock 1 without LoRa). */
    private fun faceSet(gate: Int, version: Int = 3, mac: String = "AA:BB:CC:DD:EE:FF") = Robolectric.buildActivity(FaceSetActivity::class.java,
        Intent(Screens.app, FaceSetActivity::class.java).putExtra("id", 1).putExtra("version", version).putExtra("lora", "0")
            .putExtra("isGate", gate).putExtra("mac", mac)).setup().get()

    /**
     * Stores the user before each test, since every screen here calls the backend as that user.
     */
    @Before
    fun user() {
        storeUser()
    }

    @Test
    fun aPhotoIsPickedFromTheStoredOnesAndAuthorisedByWifi() {
        val set = faceSet(0)
        // The history screen is started for a result, so the picked photo comes back to set.
        set.click(R.id.tv_history)
        val pick = shadowOf(set).nextStartedActivityForResult
        backend.reply("v4/user/faceImgList", """{"data":[${photo(41, "张三")},${photo(42, "李四")}],"current_page":1,"last_page":1}""")
        // Built from the very intent set started, so the request code and extras match.
        val history = Robolectric.buildActivity(FaceHistoryActivity::class.java, pick.intent).setup().get()
        awaitRequest("v4/user/faceImgList")
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("张三", "李四"), Screens.rows(list, R.id.tv_note))
        // Row 1 is photo 42. Picking it closes the history screen.
        Screens.row(list, 1).findViewById<View>(R.id.fl_bg).performClick()
        assertTrue(history.isFinishing)
        Desk.answer(set, history)
        // Once history's result reaches set, ed_id holds the picked photo's id.
        assertEquals("42", set.findViewById<TextView>(R.id.ed_id).text.toString())

        set.click(R.id.tv_sure)
        // Sending without a note raises the set_note_name toast.
        assertEquals(set.getString(R.string.set_note_name), lastToast())
        set.type(R.id.ed_note, "前台")
        set.click(R.id.tv_sure)
        val dialog = Screens.dialog()!!
        // isGate 0 hides the gateway option in the send dialog.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_gateway).visibility)
        backend.reply("v4/lock/empowerFace", """{"uid":12,"id":77}""")
        dialog.findViewById<View>(R.id.tv_wifi).performClick()
        val sent = Desk.sent(awaitRequest("v4/lock/empowerFace"))
        // Wi-Fi sends isLocal 1 and isGateWay 0, with the photo id as face_id.
        assertEquals(listOf(1, 1, 42, 0), listOf("lock_id", "isLocal", "face_id", "isGateWay").map { sent[it].asInt })
        // With tv_limit not clicked, both times are sent as "0".
        assertEquals(listOf("前台", "0", "0"), listOf("note", "start_time", "end_time").map { sent[it].asString })
        assertEquals(1001, shadowOf(set).resultCode)
        assertTrue(set.isFinishing)
    }

    @Test
    fun byBluetoothTheFaceIsWrittenToTheLockThenItsPassword() {
        val lock = FakeLock()
        // The fake lock is set to answer messages 31 and 32, the two frames written in this test.
        lock.answer("31")
        lock.answer("32")
        // Version 1 and the fake lock's address lead to the Bluetooth path.
        val set = faceSet(0, 1, lock.mac)
        set.type(R.id.ed_id, "42")
        set.type(R.id.ed_note, "前台")
        set.click(R.id.tv_sure)
        backend.reply("v4/lock/empowerFace", """{"uid":12,"id":77}""")
        val one = FakeLock.frame("31", "40" to "0102030405060708")
        val two = FakeLock.frame("32", "41" to "1112131415161718")
        // The sync reply carries the face as two frames, one and two, which the app writes to the
        // lock in that order.
        backend.reply("v4/lock/syncAllFaceNew", """[{"one":"$one","password":{"k":"26","v":"00","l":"3"},"two":"$two"}]""")
        Screens.dialog()!!.findViewById<View>(R.id.tv_ble).performClick()
        // By Bluetooth, isLocal is 0.
        assertEquals(0, Desk.sent(awaitRequest("v4/lock/empowerFace"))["isLocal"].asInt)
        awaitRequest("v4/lock/syncAllFaceNew")
        // the face's two parts, in turn, at the large MTU
        assertTrue(await { lock.sent("32").isNotEmpty() })
        // Frames 31 and 32 reach the lock, each once and in order.
        assertEquals(listOf("31", "32"), lock.frames.map { it.msgId })
        // the lock has stored the face: the password that names it follows
        backend.reply("v4/Lock/addPasswordFace", """{"k":"26","v":"004d","l":"4"}""")
        // The lock reports, in message 0a, that it stored the face.
        lock.notify(FakeLock.frame("0a", "94" to "00"))
        // The id sent is 77, taken from the empowerFace reply.
        assertEquals(77, Desk.sent(awaitRequest("v4/Lock/addPasswordFace"))["id"].asInt)
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        // Only the reply's k and v reach the lock, as the attribute pair 26 → 004d, and the l
        // value is not part of it.
        assertEquals(mapOf("26" to "004d"), lock.sent("0a").single().attrs)
        assertTrue(await { set.isFinishing })
        assertEquals(1001, shadowOf(set).resultCode)
    }

    @Test
    fun throughTheGatewayTheLocksAnswerComesByTheRelay() {
        relay
        // isGate 1 makes the gateway option visible.
        val set = faceSet(1)
        set.type(R.id.ed_id, "42")
        set.type(R.id.ed_note, "前台")
        // tv_limit makes the authorisation time-limited, so start_time is no longer 0.
        set.click(R.id.tv_limit)
        set.click(R.id.tv_sure)
        backend.reply("v4/lock/empowerFace", """{"uid":12,"id":77}""")
        Screens.dialog()!!.findViewById<View>(R.id.tv_gateway).performClick()
        val sent = Desk.sent(awaitRequest("v4/lock/empowerFace"))
        assertEquals(1, sent["isGateWay"].asInt)
        // Compare the Wi-Fi test, where the times are 0 because tv_limit is not clicked.
        assertTrue(sent["start_time"].asInt > 0)
        assertTrue(await { set.isFinishing })
        assertEquals(1001, shadowOf(set).resultCode)
    }

    @Test
    fun aStoredPhotoIsDeletedAndANewOneUploaded() {
        backend.reply("v4/user/faceImgList", """{"data":[${photo(41, "张三")}],"current_page":1,"last_page":1}""")
        val history = Robolectric.buildActivity(FaceHistoryActivity::class.java, Intent(Screens.app, FaceHistoryActivity::class.java)).setup().get()
        awaitRequest("v4/user/faceImgList")
        backend.requests().clear()
        // Deletes row 0, photo 41, from its swipe menu.
        Desk.swipeMenu(history.findViewById(R.id.recyclerView), 0)
        assertEquals(41, Desk.sent(awaitRequest("v4/user/deleteTFaceImg"))["id"].asInt)
        // The list is requested again after the delete.
        awaitRequest("v4/user/faceImgList")

        history.click(R.id.iv_add)
        val add = Screens.follow(history) as AddFaceActivity
        // Confirming before any photo is uploaded raises the no_face_uploaded toast.
        add.click(R.id.tv_sure)
        assertEquals(add.getString(R.string.no_face_uploaded), lastToast())
        // Both permissions are granted first, so tapping iv_face can open the picker.
        shadowOf(Screens.app).grantPermissions("android.permission.READ_MEDIA_IMAGES", Manifest.permission.CAMERA)
        backend.reply("v1/tools/upload", "\"/uploads/face9.jpg\"")
        // Runs main-looper work due within the next second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        add.click(R.id.iv_face)
        // iv_face opens the picture selector.
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        val file = File(Screens.app.cacheDir, "face.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Calls the selector's result listener directly with a 64-byte file, as the picker would
        // on return.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { path = file.absolutePath }))
        Screens.idle()
        // The picked file is uploaded to dir "face".
        assertEquals("face", Desk.sent(awaitRequest("v1/tools/upload"))["dir"].asString)
        add.type(R.id.ed_note, "王五")
        add.click(R.id.tv_sure)
        val sent = Desk.sent(awaitRequest("v4/user/uploadTFaceImg"))
        // The upload reply's path becomes faceImg, sent with the typed note.
        assertEquals(listOf("/uploads/face9.jpg", "王五"), listOf("faceImg", "note").map { sent[it].asString })
        assertTrue(add.isFinishing)
        // No dialog is left open once the screen finishes.
        assertNull(Screens.dialog())
    }
}
