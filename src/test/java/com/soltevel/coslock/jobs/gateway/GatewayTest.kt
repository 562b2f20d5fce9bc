/*
 * Exercises the gateway screens under Robolectric: the list reached from the mine tab, swipe
 * delete, the details screen with MAC copy and upgrade, renaming, a new cover picture, the
 * permission path and the locks near a gateway. gateways() and info() register their replies
 * before starting a screen and wait for its first request, so later waits only see new requests.
 * Two gateways differ on purpose: 7 has an empty note, is online and has a newer firmware, while 8
 * has a note, is offline and is already on its latest version. Edits such as a rename or a cover
 * go out through v4/lockGateway/add with the gateway's other fields sent along.
 */
package com.soltevel.coslock.jobs.gateway

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.GatewayActivity
import com.soltevel.coslock.activity.GatewayInfoActivity
import com.soltevel.coslock.activity.NearbyLockActivity
import com.soltevel.coslock.activity.NoticeSetActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** My gateways (BLE/Wi-Fi): list, delete, details, rename, upgrade, the locks near one. */
class GatewayTest : AppTest() {

    private val lists = "v4/lockGateway/lists"
    /**
     * gate7's note is empty, so its Bluetooth name GTW-A1 is what the list and details show; its
     * lastVersion 1.2 is newer than its version 1.0.
     */
    private val gate7 = """{"gateway_id":7,"note":"","bluetooth":"GTW-A1","mac_id":"AA:BB:CC:DD:EE:01","signal":"","cover":"","version":"1.0","isOnline":1,"lastVersion":"1.2"}"""
    /**
     * gate8 carries a note that is shown in place of WGT-B2; it is offline and its version already
     * equals lastVersion.
     */
    private val gate8 = """{"gateway_id":8,"note":"客厅网关","bluetooth":"WGT-B2","mac_id":"AA:BB:CC:DD:EE:02","signal":"","cover":"","version":"2.0","isOnline":0,"lastVersion":"2.0"}"""

    @Before
    fun user() = storeUser()

    /**
     * Wraps rows in a single-page reply, current_page 1 of last_page 1, so no further page is
     * requested; page() with no rows gives an empty list.
     */
    private fun page(vararg rows: String) = """{"data":[${rows.joinToString(",")}],"current_page":1,"last_page":1}"""

    private fun gateways(): GatewayActivity {
        backend.reply(lists, page(gate7, gate8))
        val screen = Screens.start(Intent(Screens.app, GatewayActivity::class.java)) as GatewayActivity
        awaitRequest(lists)
        return screen
    }

    /**
     * The details screen reads the gateway id from the id extra and asks v4/lockGatewayDetail for
     * it, whose reply is set first.
     */
    private fun info(id: Int, reply: String): Activity {
        backend.reply("v4/lockGatewayDetail", reply)
        val screen = Screens.start(Intent(Screens.app, GatewayInfoActivity::class.java).putExtra("id", id))
        awaitRequest("v4/lockGatewayDetail")
        return screen
    }

    @Test
    fun mineMenuListsMyGateways() {
        backend.reply(lists, page(gate7, gate8))
        val screen = Gw.fromMineMenu(R.id.fl_gateway)
        assertTrue(screen is GatewayActivity)
        val sent = Gw.sent(awaitRequest(lists))
        // The list request carries uid 12 (the same uid Gw.refuse encrypts with by default), the
        // first page and 15 rows per page.
        assertEquals(listOf(12, 1, 15), listOf("uid", "page", "pageSize").map { sent[it].asInt })
        // an empty note shows the Bluetooth name
        assertEquals(listOf("GTW-A1", "客厅网关"), Screens.rows(screen.findViewById(R.id.recyclerView), R.id.tv_name))
    }

    @Test
    fun emptyListShowsTheEmptyMark() {
        backend.reply(lists, page())
        val screen = Screens.start(Intent(Screens.app, GatewayActivity::class.java))
        awaitRequest(lists)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_list_empty).visibility)
    }

    @Test
    fun aServerFaultIsShown() {
        // A status code of 500 in the refusal is shown as the server-fault toast, whatever the
        // errmsg.
        Gw.refuse(backend, lists, "", statusCode = 500)
        Screens.start(Intent(Screens.app, GatewayActivity::class.java))
        awaitRequest(lists)
        assertEquals("服务器出错！", lastToast())
    }

    @Test
    fun swipeDeletesAGatewayAndReloads() {
        val screen = gateways()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Gw.refuse(backend, "v4/lockGateway/delete", "网关不存在")
        Gw.forgetRequests(backend)
        // Row 1 is gate8, so the delete carries gateway_id 8.
        Gw.swipeMenu(list, 1)
        assertEquals(8, Gw.sent(awaitRequest("v4/lockGateway/delete"))["gateway_id"].asInt)
        assertEquals("网关不存在", lastToast())
        // The refusal's errmsg becomes the toast and the list is not read again.
        assertEquals(null, backend.last(lists))

        // Once the refusal is cleared, the reload returns gate7 alone, and it is read from page 1
        // again.
        backend.clear()
        backend.reply(lists, page(gate7))
        Gw.swipeMenu(list, 1)
        assertEquals(8, Gw.sent(awaitRequest("v4/lockGateway/delete"))["gateway_id"].asInt)
        assertEquals(1, Gw.sent(awaitRequest(lists))["page"].asInt)
        assertEquals(listOf("GTW-A1"), Screens.rows(list, R.id.tv_name))
    }

    @Test
    fun tapOpensDetailsThatCopyTheMacAndAskForAnUpgrade() {
        val screen = gateways()
        backend.reply("v4/lockGatewayDetail", gate7)
        // The row opens details only through its rootView, which the test taps directly.
        Screens.row(screen.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.rootView).performClick()
        val info = Screens.follow(screen)!!
        assertTrue(info is GatewayInfoActivity)
        assertEquals(7, Gw.sent(awaitRequest("v4/lockGatewayDetail"))["gateway_id"].asInt)
        assertEquals("GTW-A1", info.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(Screens.app.getString(R.string.inline), info.findViewById<TextView>(R.id.tv_online).text.toString())

        // Tapping the MAC row copies AA:BB:CC:DD:EE:01 to the clipboard and confirms with the
        // mac_copy toast.
        info.click(R.id.fl_mac)
        val clip = (Screens.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("AA:BB:CC:DD:EE:01", clip.getItemAt(0).text.toString())
        assertEquals(Screens.app.getString(R.string.mac_copy), lastToast())

        info.click(R.id.fl_upgrade)
        val upgrade = Gw.sent(awaitRequest("v4/lockGateway/upgrade"))
        assertEquals(7, upgrade["gateway_id"].asInt)
        // the gateway is set to upgrade to the newest firmware
        assertEquals("1.2", upgrade["lastVersion"].asString)
        assertEquals("已设定固件升级", lastToast())
        // After the upgrade is set the details screen closes.
        assertTrue(info.isFinishing)
    }

    @Test
    fun renameSavesTheWholeGatewayWithTheNewName() {
        val info = info(8, gate8)
        info.click(R.id.fl_name)
        val notice = Screens.follow(info)!!
        assertTrue(notice is NoticeSetActivity)
        notice.type(R.id.et_notice, "门厅网关")
        notice.click(R.id.iv_finish)
        // NoticeSetActivity returns its text as a result, which Gw.answer hands to the details
        // screen as Android would when the child finishes.
        Gw.answer(info, notice)
        val sent = Gw.sent(awaitRequest("v4/lockGateway/add"))
        // The save sends every field of gateway 8, with only the note replaced and cover still
        // empty, and the shown name changes too.
        assertEquals(listOf("8", "门厅网关", "WGT-B2", "AA:BB:CC:DD:EE:02", ""),
            listOf("gateway_id", "note", "bluetooth", "mac_id", "cover").map { sent[it].asString })
        assertEquals("门厅网关", info.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun aNewCoverIsUploadedThenSavedWithTheGateway() {
        // Both the image and camera permissions are granted, so tapping the cover goes straight to
        // the picker.
        shadowOf(Screens.app).grantPermissions("android.permission.READ_MEDIA_IMAGES", Manifest.permission.CAMERA)
        val info = info(8, gate8)
        backend.reply("v1/tools/upload", "\"/uploads/gw8.jpg\"")
        // PictureSelector drops a tap within 600 ms of its last one: the person looks at the
        // screen a second first
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        info.click(R.id.fl_cover)
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(info).nextStartedActivity.component!!.className)
        // the gallery's side: the person picked one photo
        val photo = File(Screens.app.cacheDir, "gw.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Calling the picker's result listener stands in for the person choosing that photo in the
        // gallery.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { path = photo.absolutePath }))
        Screens.idle()
        // The photo is uploaded into the lockImg dir, and the returned path /uploads/gw8.jpg is
        // then saved as gateway 8's cover with its note kept.
        assertEquals("lockImg", Gw.sent(awaitRequest("v1/tools/upload"))["dir"].asString)
        val saved = Gw.sent(awaitRequest("v4/lockGateway/add"))
        assertEquals(listOf("8", "/uploads/gw8.jpg", "客厅网关"), listOf("gateway_id", "cover", "note").map { saved[it].asString })
    }

    @Test
    fun withoutStoragePermissionNoPictureIsPicked() {
        // the person refused before: two taps only say why, the third explains and asks again
        UserPreference.putInt(UserPreference.SC, 1)
        val info = info(8, gate8)
        // The first two taps each give the storage toast and open no dialog.
        for (tap in 1..2) {
            info.click(R.id.fl_cover)
            assertEquals("缺少存储权限，无法完成上传图片操作", lastToast())
            assertNull(Screens.dialog())
        }
        info.click(R.id.fl_cover)
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        Screens.idle()
        // The third tap's dialog, once closed, requests the camera and then the image permission,
        // in that order.
        assertEquals(listOf(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES"),
            shadowOf(info).lastRequestedPermission.requestedPermissions.toList())
        // Drains every started activity; none of them may be the picture selector, and no upload
        // follows.
        assertNull(generateSequence { shadowOf(info).nextStartedActivity }.firstOrNull { it.component?.className?.contains("PictureSelector") == true })
        assertNull(backend.last("v1/tools/upload"))
    }

    private fun nearby(): NearbyLockActivity {
        val info = info(7, gate7)
        // The first lock has a signal of -60 and an empty note, so it is listed by its Bluetooth
        // name; the second has the note 后门 and no signal.
        backend.reply("v4/lockGateway/vicinityLock", page(
            """{"mac_id":"11:22:33:44:55:66","note":"","bluetooth":"COS-L1","quantity":"80","img":"","signal":"-60","lock_id":31}""",
            """{"mac_id":"11:22:33:44:55:77","note":"后门","bluetooth":"COS-L2","quantity":"70","img":"","signal":"","lock_id":32}"""))
        info.click(R.id.fl_nearby)
        val screen = Screens.follow(info) as NearbyLockActivity
        val sent = Gw.sent(awaitRequest("v4/lockGateway/vicinityLock"))
        // The nearby list is asked for gateway 7, page 1.
        assertEquals(listOf(7, 1), listOf("gateway_id", "page").map { sent[it].asInt })
        return screen
    }

    @Test
    fun nearbyLocksOpenThroughTheGateway() {
        val screen = nearby()
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("COS-L1", "后门"), Screens.rows(list, R.id.tv_name))
        // The signal value -60 is expected in the tv_bettreyPercent view of row 0.
        assertEquals("-60", Screens.row(list, 0).findViewById<TextView>(R.id.tv_bettreyPercent).text.toString())
        Gw.forgetRequests(backend)
        Screens.row(list, 0).findViewById<View>(R.id.header).performClick()
        val sent = Gw.sent(awaitRequest("v4/lock/setRemoteOpenLockByGateWay"))
        // Tapping the header asks the server to open lock 31 at 11:22:33:44:55:66 through the
        // gateway, with isWifi 0.
        assertEquals(listOf("31", "11:22:33:44:55:66", "0"), listOf("lock_id", "mac_id", "isWifi").map { sent[it].asString })
        // the list is read again after the gateway took the command
        awaitRequest("v4/lockGateway/vicinityLock")
        // The nearby screen stays open after the command.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun swipeTakesANearbyLockOffTheGateway() {
        val screen = nearby()
        Gw.forgetRequests(backend)
        Gw.swipeMenu(screen.findViewById(R.id.recycler), 0)
        // Swiping lock 31 sends v4/sync/time with an empty lora_id, after which the nearby list is
        // read again.
        val sent = Gw.sent(awaitRequest("v4/sync/time"))
        assertEquals(listOf("31", ""), listOf("lock_id", "lora_id").map { sent[it].asString })
        awaitRequest("v4/lockGateway/vicinityLock")
    }
}
