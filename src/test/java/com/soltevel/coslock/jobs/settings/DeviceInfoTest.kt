/*
 * Drives the lock-details screen against the scripted backend and a FakeLock. about() opens it
 * with the extras the settings screen passes, checks the first v2/lock/info request and clears the
 * request log, so each test sees only its own traffic. Each edit to the notice, name, description
 * or pictures is expected to post v1/set/lockData and then read v2/lock/info again. saved() waits
 * for both requests and returns the posted record, which is why the tests queue the next
 * v2/lock/info reply before each action. Album answers MediaStore inserts, so saving the QR
 * picture can be checked without a real album.
 */
package com.soltevel.coslock.jobs.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.DeviceInfoActivity
import com.soltevel.coslock.activity.MakeGroupActivity
import com.soltevel.coslock.activity.MiniQrCodeActivity
import com.soltevel.coslock.activity.NoticeSetActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

/** The lock's details (DeviceInfoActivity, with the extras LockSettingActivity's fl_about gives). */
class DeviceInfoTest : SetTest() {

    /** v2/lock/info as the server keeps the lock's details. */
    private fun info(notice: String = "", note: String = "前门", desc: String = "", img: String = "", cover: String = "") =
        """{"lock_id":37,"bluetooth":"MVL37","note":"$note","notice":"$notice","room_category_name":"一楼","room_desc":"$desc",
            "img":"$img","cover":"$cover"}"""

    /**
     * Opens the screen as the lock's admin (is_admin 1, manage_id 5) and returns it once its first
     * details read has gone out. mobile is what the manager row later dials or copies. Clearing
     * the log at the end means later sent() and saved() calls only see requests made after
     * opening.
     */
    private fun about(lock: FakeLock, mobile: String = "13800000000"): DeviceInfoActivity {
        storeUser()
        backend.reply("v2/lock/info", info())
        val screen = open<DeviceInfoActivity>(Intent(Screens.app, DeviceInfoActivity::class.java)
            .putExtra("note", "前门").putExtra("is_admin", 1).putExtra("notice", "").putExtra("bluetooth", lock.name)
            .putExtra("img", "").putExtra("room_category_name", "").putExtra("mac_id", lock.macId).putExtra("mobile", mobile)
            .putExtra("manage_id", 5).putExtra("cover", "").putExtra("desc", "").putExtra("ladder", 0))
        // manage_id exists only in the extras, so 5 here proves the extra reaches the details
        // request.
        assertEquals(5, sent("v2/lock/info").getInt("manage_id"))
        backend.requests().clear()
        return screen
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** What the screen saved (the whole record), once it has read the details again. */
    private fun saved(): Map<String, Any> {
        val data = sent("v1/set/lockData")
        awaitRequest("v2/lock/info")
        backend.requests().clear()
        // Keyed by field name, so a test can compare the whole record with one map or pick single
        // fields.
        return listOf("mac_id", "note", "image", "notice", "room_imgs", "room_desc", "is_all").associateWith { data.get(it) }
    }

    @Test
    fun detailsAreShownAndNameNoticeAndDescriptionAreSaved() {
        val lock = FakeLock()
        val screen = about(lock)
        // The empty notice from info() shows the hint text in tv_notice rather than a blank row.
        assertEquals(listOf("前门", lock.macId, "一楼", "13800000000", "请输入公告"),
            listOf(R.id.tv_lock_name, R.id.tv_mac_id, R.id.tv_group, R.id.tv_lock_admin, R.id.tv_notice).map { screen.text(it) })
        // the notice, written in the notice editor for every user of the lock
        screen.click(R.id.fl_notice1)
        val notice = next<NoticeSetActivity>(screen)
        // Finishing with an empty editor only shows a toast and leaves the editor open for typing.
        notice.click(R.id.iv_finish2)
        assertEquals("请输入内容", lastToast())
        notice.type(R.id.et_notice, "今晚停水")
        notice.click(R.id.iv_finish2)
        // Queued before answer() so the re-read after the save returns the new notice, which
        // tv_notice then shows.
        backend.reply("v2/lock/info", info(notice = "今晚停水"))
        answer(screen, notice)
        // is_all is 1 for a notice, which is written for every user, and 0 for the name save
        // below.
        assertEquals(mapOf("mac_id" to lock.macId, "note" to "前门", "image" to "", "notice" to "今晚停水", "room_imgs" to "",
            "room_desc" to "", "is_all" to 1), saved())
        assertEquals("今晚停水", screen.text(R.id.tv_notice))
        // the name, from the name editor (UpdatePasswordNoteActivity type "4", area 8): its answer is played
        screen.click(R.id.fl_name)
        // The name editor is started for a result, so the test plays its answer with receiveResult
        // instead of driving that screen.
        val name = shadowOf(screen).nextStartedActivityForResult
        assertEquals(UpdatePasswordNoteActivity::class.java.name, name.intent.component!!.className)
        assertEquals(listOf("4", "前门"), listOf(name.intent.getStringExtra("type"), name.intent.getStringExtra("data")))
        backend.reply("v2/lock/info", info(notice = "今晚停水", note = "后门"))
        // The new name comes back under the key "notice"; the screen saves it together with the
        // notice it already holds.
        shadowOf(screen).receiveResult(name.intent, Activity.RESULT_OK, Intent().putExtra("notice", "后门"))
        assertEquals(listOf("后门", "今晚停水", 0), saved().let { listOf(it["note"], it["notice"], it["is_all"]) })
        assertEquals("后门", screen.text(R.id.tv_lock_name))
        // the room description, in the notice editor's description form
        screen.click(R.id.ll_desc)
        val desc = next<NoticeSetActivity>(screen)
        // The same NoticeSetActivity opens in its description form, known by its title; there
        // iv_finish confirms, not iv_finish2.
        assertEquals(screen.getString(R.string.room_desc), desc.text(R.id.tv_tittle))
        desc.type(R.id.et_notice, "朝南大床房")
        desc.click(R.id.iv_finish)
        backend.reply("v2/lock/info", info(notice = "今晚停水", note = "后门", desc = "朝南大床房"))
        answer(screen, desc)
        assertEquals(listOf("后门", "今晚停水", "朝南大床房"), saved().let { listOf(it["note"], it["notice"], it["room_desc"]) })
        assertEquals("朝南大床房", screen.text(R.id.tv_room))
    }

    @Test
    fun macIsCopiedTheAdminCalledAndTheGroupChanged() {
        val lock = FakeLock()
        val screen = about(lock)
        screen.click(R.id.fl_mac)
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(lock.macId, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("MAC地址已复制", lastToast())
        screen.click(R.id.fl_manager)
        // A phone number opens the dialer with a tel: URI instead of calling directly.
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:13800000000"), listOf(dial.action, dial.dataString))
        // the group is picked in MakeGroupActivity (area 4): its answer is played
        screen.click(R.id.fl_group)
        val group = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MakeGroupActivity::class.java.name, group.component!!.className)
        // id 37 is the lock_id from the info() reply, because the extras carry no lock id;
        // manage_id 5 comes from the extras.
        assertEquals(listOf(5, 1, 37), listOf("manage_id", "type", "id").map { group.getIntExtra(it, 0) })
        shadowOf(screen).receiveResult(group, Activity.RESULT_OK, Intent().putExtra("name", "二楼"))
        // The picked group's name is shown straight from the returned intent.
        assertEquals("二楼", screen.text(R.id.tv_group))
        // an administrator known by e-mail is copied, not called
        val mail = about(FakeLock(), mobile = "admin@example.com")
        mail.click(R.id.fl_manager)
        assertEquals("admin@example.com", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", lastToast())
    }

    @Test
    fun theFirmwareVersionIsReadOverBluetooth() {
        val lock = FakeLock()
        // The lock is set to answer command 02 with attribute 1d holding the version text as hex,
        // padded with zeros to 32 hex digits; the screen has to drop the padding to show just
        // v1.0.3.
        lock.answer("02", "1d" to hex("v1.0.3").padEnd(32, '0'))
        val screen = about(lock)
        screen.click(R.id.fl_version)
        assertTrue(await { screen.text(R.id.tv_version) == "v1.0.3" })
        // Exactly one 02 frame reaches the lock, and it asks only for 1d.
        assertEquals(setOf("1d"), lock.sent("02").single().attrs.keys)
    }

    @Test
    fun lockAndRoomPicturesAreUploadedThenSaved() {
        // Both permissions are granted up front so a tap opens the picker instead of a permission
        // request.
        shadowOf(Screens.app).grantPermissions("android.permission.READ_MEDIA_IMAGES", android.Manifest.permission.CAMERA)
        val screen = about(FakeLock())
        // Taps a picture row, checks that the picker activity started, writes a 64-byte file into
        // the cache dir for each name and hands those files to the picker's result listener as its
        // selection.
        fun pick(row: Int, vararg names: String) {
            // PictureSelector drops a tap within 600 ms of its last one: a second passes first
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            screen.click(row)
            assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(screen).nextStartedActivity.component!!.className)
            val photos = names.map { LocalMedia().apply { path = File(Screens.app.cacheDir, it).apply { writeBytes(ByteArray(64)) }.absolutePath } }
            // The listener is taken from the selector config held by SelectorProviders and called
            // directly with the list.
            SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(ArrayList(photos))
            // Lets the uploads and the save that follow the selection run before the assertions.
            Screens.idle()
        }
        // Each upload replies with this quoted JSON string, which becomes the stored path.
        backend.reply("v1/tools/upload", "\"/uploads/lock.jpg\"")
        backend.reply("v2/lock/info", info(img = "/uploads/lock.jpg"))
        pick(R.id.fl_pic, "lock.jpg")
        // The lock picture is uploaded to dir lockImg and its returned path saved under image.
        assertEquals("lockImg", sent("v1/tools/upload").getString("dir"))
        assertEquals("/uploads/lock.jpg", saved()["image"])
        // the room pictures are saved with the lock picture the server now keeps
        backend.reply("v1/tools/upload", "\"/uploads/room.jpg\"")
        pick(R.id.fl_room_pic, "room1.jpg", "room2.jpg")
        // Two pictures mean two uploads tagged roomImg; await is needed because they are not done
        // when pick returns.
        assertTrue(await { backend.requests().count { it.path == "v1/tools/upload" && it.data!!.contains("roomImg") } == 2 })
        // room_imgs appends a comma after each uploaded path, so two uploads of the same reply
        // give the path twice and end in ','. image keeps the lock picture from the details read
        // after the first save.
        assertEquals(listOf("/uploads/lock.jpg", "/uploads/room.jpg,/uploads/room.jpg,"), saved().let { listOf(it["image"], it["room_imgs"]) })
    }

    @Test
    fun theMiniProgramCodeIsShownAndSavedToTheAlbum() {
        val screen = about(FakeLock())
        // A real 40x40 PNG is served so the QR view ends up holding a BitmapDrawable.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Whatever serve returns is placed in qrcode_url, so the screen downloads the PNG from the
        // test's own server.
        backend.reply("v4/lock/getMiniQrCode", """{"qrcode_url":"${serve("/qr/37.png", png.toByteArray())}"}""")
        screen.click(R.id.fl_wechat_qr)
        val qr = next<MiniQrCodeActivity>(screen)
        // lock_id 37 is taken from the details the screen read, not from the extras.
        assertEquals(37, sent("v4/lock/getMiniQrCode").getInt("lock_id"))
        assertTrue(await { qr.findViewById<ImageView>(R.id.iv_qr).drawable is BitmapDrawable })
        // the album (MediaStore, played by Album) takes the picture under the lock's name
        val album = Album()
        // Registering Album under MediaStore's authority routes the screen's inserts to it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, album)
        // Writes opened on album.picture land in this stream, so its size shows whether the
        // picture bytes were written.
        val file = ByteArrayOutputStream().also { shadowOf(Screens.app.contentResolver).registerOutputStream(album.picture, it) }
        qr.click(R.id.tv_save)
        assertEquals("图片已保存到手机相册", lastToast())
        // The display name begins with the lock's note, 前门, and an underscore.
        assertTrue(album.values!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("前门_"))
        assertTrue(file.size() > 0)
    }

    /** The phone's photo album: MediaStore's inserts and updates, the picture's bytes going to a registered stream. */
    class Album : ContentProvider() {
        /**
         * insert returns this fixed item URI every time; the test's output stream is registered on
         * it.
         */
        val picture: Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)
        var values: ContentValues? = null
        override fun onCreate() = true
        /**
         * Keeps a copy of the inserted values for the test to check, and returns picture as the
         * new row.
         */
        override fun insert(uri: Uri, values: ContentValues?) = picture.also { this.values = ContentValues(values) }
        /**
         * Updates report one changed row and store nothing.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }
}
