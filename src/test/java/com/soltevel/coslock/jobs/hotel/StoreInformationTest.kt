/*
 * Checks the store information screen against a scripted hotelInfo reply built by info(). Every
 * field is shown, and each change tested here sends the whole record to setHotelInfo, with
 * hotelInfo queued again where the test reads the store back. Pictures come back through the
 * PictureSelector result callback, which galleryPicks drives by hand, and then go through
 * v1/tools/upload before the save. Storage permission is asked once, and its refusal is kept in
 * UserPreference.
 */
package com.soltevel.coslock.jobs.hotel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.qqtheme.framework.widget.WheelView
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.StoreInformationActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The store's information (StoreInformationActivity): shown as stored, each change saved. */
class StoreInformationTest : AppTest() {

    /**
     * The images string ends with a comma, yet "/img/a.jpg,/img/b.jpg," is expected to show as two
     * pictures, not three.
     */
    private fun info(name: String = "外星酒店", images: String = "/img/a.jpg,/img/b.jpg,", logo: String = "") =
        """{"uid":12,"image":"$logo","name":"$name","address":"人民路1号","tel":"0571-8888","desc":"安静","in_time":14,""" +
            """"out_time":12,"lat":"30.27","lng":"120.15","images":"$images","breakfast_info":"7点到9点"}"""

    private fun open(images: String = "/img/a.jpg,/img/b.jpg,"): Activity {
        storeUser()
        backend.reply("v4/lock/hotelInfo", info(images = images))
        val store = Screens.start(Intent(Screens.app, StoreInformationActivity::class.java))
        awaitRequest("v4/lock/hotelInfo")
        return store
    }

    private fun text(store: Activity, id: Int) = store.findViewById<TextView>(id).text.toString()

    @Test
    fun renameTheStoreAndTheWholeRecordIsSaved() {
        val store = open()
        assertEquals("外星酒店", text(store, R.id.tv_name))
        assertEquals("人民路1号", text(store, R.id.tv_address))
        assertEquals("0571-8888", text(store, R.id.tv_tel))
        assertEquals("120.15 , 30.27", text(store, R.id.full_address))
        // in_time 14 is shown as "14:00".
        assertEquals("14:00", text(store, R.id.tv_in_time))
        assertEquals("12:00", text(store, R.id.tv_out_time))
        assertEquals("7点到9点", text(store, R.id.tv_info))
        val pictures = store.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, pictures.adapter!!.itemCount)

        store.click(R.id.fl_name)
        val editor = Screens.follow(store) as UpdatePasswordNoteActivity
        assertEquals("外星酒店", editor.findViewById<EditText>(R.id.et_note).text.toString())
        editor.type(R.id.et_note, "外星客栈")
        backend.reply("v4/lock/setHotelInfo", "\"\"")
        backend.reply("v4/lock/hotelInfo", info("外星客栈"))
        backend.requests().clear()
        editor.click(R.id.tv_finish)
        // Delivers the editor's result to the store screen. The save is awaited only after this.
        Desk.answer(store, editor)
        val saved = Desk.sent(awaitRequest("v4/lock/setHotelInfo"))
        assertEquals("外星客栈", saved["name"].asString)
        assertEquals("人民路1号", saved["address"].asString)
        assertEquals("0571-8888", saved["tel"].asString)
        assertEquals(14, saved["in_time"].asInt)
        // trapeze is sent as the same "lng , lat" text the screen shows, here "120.15 , 30.27".
        assertEquals("120.15 , 30.27", saved["trapeze"].asString)
        assertEquals("/img/a.jpg,/img/b.jpg,", saved["images"].asString)
        assertEquals("7点到9点", saved["breakfast_info"].asString)
        // the record is read again after the save, and shows each picture once
        awaitRequest("v4/lock/hotelInfo")
        assertEquals("外星客栈", text(store, R.id.tv_name))
        // Still two pictures after the reload, so pictures from the new read replace the old ones
        // instead of being added to them.
        assertEquals(2, pictures.adapter!!.itemCount)
    }

    @Test
    fun aStoreWithoutPicturesShowsAndSavesItsRecord() {
        // An empty images string still lets the other fields fill.
        val store = open(images = "")
        assertEquals("外星酒店", text(store, R.id.tv_name))
        backend.reply("v4/lock/setHotelInfo", "\"\"")
        store.click(R.id.fl_in)
        // Confirming the check-in wheel without moving it is enough to send a save.
        Screens.dialog()!!.findViewById<View>(R.id.wh_sure).performClick()
        val saved = Desk.sent(awaitRequest("v4/lock/setHotelInfo"))
        // images goes back as an empty string.
        assertEquals(listOf("外星酒店", "人民路1号", "0571-8888", ""), listOf("name", "address", "tel", "images").map { saved[it].asString })
    }

    @Test
    fun checkInHourIsPickedOnTheWheel() {
        val store = open()
        backend.reply("v4/lock/setHotelInfo", "\"\"")
        store.click(R.id.fl_in)
        val dialog = Screens.dialog()!!
        val wheel = dialog.findViewById<WheelView>(R.id.wheel_picker)
        // a tap one row below the middle picks the next hour
        val y = wheel.height / 2f + wheel.textSize * wheel.lineSpaceMultiplier
        val t = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.width / 2f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.width / 2f, y, 0))
        dialog.findViewById<View>(R.id.wh_sure).performClick()
        assertEquals("15:00", text(store, R.id.tv_in_time))
        val saved = Desk.sent(awaitRequest("v4/lock/setHotelInfo"))
        assertEquals(15, saved["in_time"].asInt)
        assertEquals(12, saved["out_time"].asInt)
    }

    /**
     * The gallery's side: what PictureSelector hands back when the person has picked [files].
     * It drops a tap within 600 ms of its last one: the person looks at the screen for a second
     * before tapping.
     */
    private fun galleryPicks(store: Activity, tile: Int, vararg files: File) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        store.click(tile)
        // The tile is expected to start PictureSelector's own activity. The test then answers in
        // its place through onResultCallListener.
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(store).nextStartedActivity.component!!.className)
        // Each picked file becomes a LocalMedia with only its path set.
        val picked = ArrayList(files.map { LocalMedia().apply { path = it.absolutePath } })
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(picked)
        Screens.idle()
    }

    /**
     * A 64-byte file in the cache directory for the upload to read.
     */
    private fun photo(name: String) = File(Screens.app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

    @Test
    fun logoAndPicturesAreUploadedThenSaved() {
        val store = open()
        shadowOf(Screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This reply serves the logo upload. A later reply is queued for the two pictures.
        backend.reply("v1/tools/upload", "\"/uploads/logo.jpg\"")
        backend.reply("v4/lock/setHotelInfo", "\"\"")
        backend.reply("v4/lock/hotelInfo", info(logo = "/uploads/logo.jpg"))
        galleryPicks(store, R.id.fl_logo, photo("logo.jpg"))
        val upload = awaitRequest("v1/tools/upload")
        // The logo is uploaded with dir "logoImg", and the save sends the path the upload returned
        // as image.
        assertEquals("logoImg", Desk.sent(upload)["dir"].asString)
        assertEquals("/uploads/logo.jpg", Desk.sent(awaitRequest("v4/lock/setHotelInfo"))["image"].asString)

        backend.requests().clear()
        backend.reply("v1/tools/upload", "\"/uploads/p.jpg\"")
        galleryPicks(store, R.id.fl_pic, photo("p1.jpg"), photo("p2.jpg"))
        // Two pictures mean two uploads. The wait ends once both are recorded and a save has been
        // sent.
        check(await { backend.requests().count { it.path == "v1/tools/upload" } == 2 && backend.last("v4/lock/setHotelInfo") != null })
        // Picture uploads use dir "roomImg".
        assertEquals("roomImg", Desk.sent(backend.last("v1/tools/upload")!!)["dir"].asString)
        val saved = Desk.sent(awaitRequest("v4/lock/setHotelInfo"))
        // Both uploads answer "/uploads/p.jpg", so the saved list is that path twice, each
        // followed by a comma, and the logo from the earlier save is kept.
        assertEquals("/uploads/p.jpg,/uploads/p.jpg,", saved["images"].asString)
        assertEquals("/uploads/logo.jpg", saved["image"].asString)
    }

    @Test
    fun noStoragePermissionNoPictures() {
        val store = open()
        store.click(R.id.fl_logo)
        // The dialog is closed and the permission request is then refused, after which
        // UserPreference.SC holds 1.
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        Screens.answerPermissions(store, grant = false)
        assertEquals(1, UserPreference.getInt(UserPreference.SC, 0))
        // asked once: from then on a tap only says what is missing
        store.click(R.id.fl_pic)
        assertEquals("缺少存储权限，无法完成上传图片操作", lastToast())
        // Drains every started intent and expects none of them to be a PictureSelector screen.
        assertNull(generateSequence { shadowOf(store).nextStartedActivity }.firstOrNull { it.component?.className?.contains("PictureSelector") == true })
        assertNull(backend.last("v1/tools/upload"))
    }

    @Test
    fun aUserWhoIsNotAMemberIsTold() {
        storeUser()
        // hotelInfo answering with a bare string instead of a record shows that string as a toast.
        backend.reply("v4/lock/hotelInfo", "\"请先开通会员\"")
        Screens.start(Intent(Screens.app, StoreInformationActivity::class.java))
        awaitRequest("v4/lock/hotelInfo")
        assertEquals("请先开通会员", lastToast())
    }
}
