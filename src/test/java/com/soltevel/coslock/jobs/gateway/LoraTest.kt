/*
 * Exercises the LoRa gateway screens against a scripted backend. They cover the list, reached from
 * the mine menu or started by loraList(); a swipe delete followed by a reload; the add form's
 * checks; the details screen with its nearby-lock list; renaming; and the picker a lock uses,
 * which returns a gateway address as its activity result. Each test queues replies before the
 * action that sends a request, then awaits that request and checks its fields. Gw.refuse makes one
 * endpoint fail with a message, and backend.clear removes that refusal so the next attempt goes
 * through.
 */
package com.soltevel.coslock.jobs.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddLoraActivity
import com.soltevel.coslock.activity.GatewayInfoActivity
import com.soltevel.coslock.activity.LoraActivity
import com.soltevel.coslock.activity.LoraListActivity
import com.soltevel.coslock.activity.NearbyLockActivity
import com.soltevel.coslock.activity.QrScanActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** LoRa gateways: list, delete, add (typed or scanned address), details, the lock's choice of one. */
class LoraTest : AppTest() {

    private val lists = "v4/lockGatewayLora/lists"
    /**
     * Two gateways that differ in id, name, the last digit of the address and the online flag.
     */
    private val lora5 = """{"gateway_id":5,"note":"一楼LoRa","bluetooth":"一楼LoRa","mac_id":"A1B2C3D4E5F6","signal":"","cover":"","version":"1.0","isOnline":1,"lastVersion":"1.0"}"""
    private val lora6 = """{"gateway_id":6,"note":"二楼LoRa","bluetooth":"二楼LoRa","mac_id":"A1B2C3D4E5F7","signal":"","cover":"","version":"1.0","isOnline":0,"lastVersion":"1.0"}"""

    @Before
    fun user() = storeUser()

    /**
     * Always a single page, so none of these lists page further.
     */
    private fun page(vararg rows: String) = """{"data":[${rows.joinToString(",")}],"current_page":1,"last_page":1}"""

    private fun loraList(): LoraListActivity {
        // The reply is queued before the start because the list asks for its data as soon as it
        // opens.
        backend.reply(lists, page(lora5, lora6))
        val screen = Screens.start(Intent(Screens.app, LoraListActivity::class.java)) as LoraListActivity
        awaitRequest(lists)
        return screen
    }

    @Test
    fun mineMenuListsMyLoraGateways() {
        backend.reply(lists, page(lora5, lora6))
        val screen = Gw.fromMineMenu(R.id.fl_lora)
        assertTrue(screen is LoraListActivity)
        val sent = Gw.sent(awaitRequest(lists))
        // The list asks for page 1 with 20 gateways a page.
        assertEquals(listOf(1, 20), listOf("page", "pageSize").map { sent[it].asInt })
        assertEquals(listOf("一楼LoRa", "二楼LoRa"), Screens.rows(screen.findViewById(R.id.recyclerView), R.id.tv_name))
    }

    @Test
    fun swipeDeletesALoraGatewayAndReloads() {
        val screen = loraList()
        // The reload reply leaves out gateway 6, so the shorter list proves the screen reloaded
        // after the delete.
        backend.reply(lists, page(lora5))
        Gw.forgetRequests(backend)
        // Position 1 is gateway 6, so its id is what the delete must send.
        Gw.swipeMenu(screen.findViewById(R.id.recyclerView), 1)
        assertEquals(6, Gw.sent(awaitRequest("v4/lockGatewayLora/delete"))["gateway_id"].asInt)
        awaitRequest(lists)
        assertEquals(listOf("一楼LoRa"), Screens.rows(screen.findViewById(R.id.recyclerView), R.id.tv_name))
    }

    @Test
    fun addChecksAddressAndNameThenAdds() {
        val list = loraList()
        list.click(R.id.iv_add)
        val add = Screens.follow(list)!!
        assertTrue(add is AddLoraActivity)
        // Both are refused with the format error: one has only six characters, and the other has
        // twelve but ends in G; twelve hex digits pass below.
        for (address in listOf("A1B2C3", "A1B2C3D4E5FG")) {
            add.type(R.id.et_note, address)
            add.type(R.id.et_note2, "三楼LoRa")
            add.click(R.id.tv_finish)
            assertEquals(Screens.app.getString(R.string.format_error), lastToast())
        }
        add.type(R.id.et_note, "A1B2C3D4E5F8")
        add.type(R.id.et_note2, "")
        add.click(R.id.tv_finish)
        // A valid address with an empty name gets the name prompt, and no add request is sent.
        assertEquals(Screens.app.getString(R.string.note_set), lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lockGatewayLora/add"))

        add.type(R.id.et_note2, "三楼LoRa")
        // A refused add toasts the server's message and keeps the form open for another try.
        Gw.refuse(backend, "v4/lockGatewayLora/add", "地址已被使用")
        add.click(R.id.tv_finish)
        awaitRequest("v4/lockGatewayLora/add")
        assertEquals("地址已被使用", lastToast())
        assertFalse(add.isFinishing)

        backend.clear()
        add.click(R.id.tv_finish)
        val sent = Gw.sent(awaitRequest("v4/lockGatewayLora/add"))
        // A new gateway is sent with gateway_id 0, its name goes out as both note and bluetooth,
        // and cover is empty; success finishes the form.
        assertEquals(listOf("0", "A1B2C3D4E5F8", "三楼LoRa", "三楼LoRa", ""),
            listOf("gateway_id", "mac_id", "note", "bluetooth", "cover").map { sent[it].asString })
        assertTrue(add.isFinishing)
    }

    @Test
    fun scannedCodeFillsTheAddress() {
        // Camera permission is granted first, so the scan button starts the scanner directly.
        shadowOf(Screens.app).grantPermissions(Manifest.permission.CAMERA)
        val add = Screens.start(Intent(Screens.app, AddLoraActivity::class.java))
        add.click(R.id.iv_scan)
        val scan = shadowOf(add).nextStartedActivityForResult
        assertEquals(QrScanActivity::class.java.name, scan.intent.component!!.className)
        // The scanner's SCAN_RESULT extra becomes the address field's text.
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "A1B2C3D4E5F9"))
        assertEquals("A1B2C3D4E5F9", add.findViewById<TextView>(R.id.et_note).text.toString())
    }

    @Test
    fun loraDetailsHaveNoUpgradeAndOpenNearbyLocksThroughLora() {
        val list = loraList()
        // The details endpoint answers with the same object the list row came from.
        backend.reply("v4/lockGatewayLoraDetail", lora5)
        Screens.row(list.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.root).performClick()
        val info = Screens.follow(list)!!
        assertTrue(info is GatewayInfoActivity)
        assertEquals(5, Gw.sent(awaitRequest("v4/lockGatewayLoraDetail"))["gateway_id"].asInt)
        assertEquals("一楼LoRa", info.findViewById<TextView>(R.id.tv_name).text.toString())
        // The upgrade entry is hidden for a LoRa gateway.
        assertEquals(View.GONE, info.findViewById<View>(R.id.fl_upgrade).visibility)

        backend.reply("v4/lockGatewayLora/vicinityLock", page(
            """{"mac_id":"11:22:33:44:55:66","note":"前门","bluetooth":"COS-L1","quantity":"80","img":"","signal":"-70","lock_id":31}"""))
        info.click(R.id.fl_nearby)
        val nearby = Screens.follow(info)!!
        assertTrue(nearby is NearbyLockActivity)
        assertEquals(5, Gw.sent(awaitRequest("v4/lockGatewayLora/vicinityLock"))["gateway_id"].asInt)
        val locks = nearby.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("前门"), Screens.rows(locks, R.id.tv_name))
        // a LoRa gateway shows the signal as an icon, not as text
        assertEquals(View.GONE, Screens.row(locks, 0).findViewById<View>(R.id.tv_bettreyPercent).visibility)
        Gw.forgetRequests(backend)
        // Tapping a nearby lock's header sends the remote-open request with the lock's id and
        // address, both as strings.
        Screens.row(locks, 0).findViewById<View>(R.id.header).performClick()
        val sent = Gw.sent(awaitRequest("v4/lock/setRemoteOpenLockByLoraGateWay"))
        assertEquals(listOf("31", "11:22:33:44:55:66"), listOf("lock_id", "mac_id").map { sent[it].asString })
        // After that, the nearby list is asked for again, which is why requests were forgotten
        // before the tap.
        awaitRequest("v4/lockGatewayLora/vicinityLock")
    }

    @Test
    fun renamingALoraGatewaySavesItAsLora() {
        backend.reply("v4/lockGatewayLoraDetail", lora6)
        // The type 1 extra makes the details screen treat the gateway as LoRa, so the rename goes
        // to the LoRa add endpoint.
        val info = Screens.start(Intent(Screens.app, GatewayInfoActivity::class.java).putExtra("id", 6).putExtra("type", 1))
        awaitRequest("v4/lockGatewayLoraDetail")
        info.click(R.id.fl_name)
        val notice = Screens.follow(info)!!
        notice.type(R.id.et_notice, "车库LoRa")
        notice.click(R.id.iv_finish)
        // Hands the notice screen's result back to the details screen, which then sends the new
        // name.
        Gw.answer(info, notice)
        val sent = Gw.sent(awaitRequest("v4/lockGatewayLora/add"))
        // A rename reuses the add endpoint with the existing id 6 and the address from the details
        // reply.
        assertEquals(listOf("6", "车库LoRa", "A1B2C3D4E5F7"), listOf("gateway_id", "note", "mac_id").map { sent[it].asString })
        assertNull(backend.last("v4/lockGateway/add"))
    }

    @Test
    fun aLockPicksItsLoraGateway() {
        // as the lock's settings screen starts it, for its result
        backend.reply(lists, page(lora5, lora6))
        // Started for lock 31 with no current gateway, as the lock's settings screen does.
        val screen = Screens.start(Intent(Screens.app, LoraActivity::class.java).putExtra("id", 31).putExtra("lora", ""))
        awaitRequest(lists)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("一楼LoRa", "二楼LoRa"), Screens.rows(list, R.id.tv_name))

        // If the server refuses the time sync, the message is toasted and the picker stays open.
        Gw.refuse(backend, "v4/sync/time", "锁不在网关范围内")
        Screens.row(list, 0).findViewById<View>(R.id.root).performClick()
        awaitRequest("v4/sync/time")
        assertEquals("锁不在网关范围内", lastToast())
        assertFalse(screen.isFinishing)

        backend.clear()
        Screens.row(list, 1).findViewById<View>(R.id.root).performClick()
        val sent = Gw.sent(awaitRequest("v4/sync/time"))
        // A successful pick sends the chosen gateway's address as lora_id, finishes with RESULT_OK
        // and returns that address in the lora extra.
        assertEquals(listOf("31", "A1B2C3D4E5F7"), listOf("lock_id", "lora_id").map { sent[it].asString })
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("A1B2C3D4E5F7", shadowOf(screen).resultIntent.getStringExtra("lora"))
    }
}
