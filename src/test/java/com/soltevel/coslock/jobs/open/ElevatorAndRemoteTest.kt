/*
 * Runs BluetoothActivity against a FakeLock and scripted replies set up through OpenScreens,
 * covering floor calls for ladder locks and remote opening. A floor tap reaches the lock over
 * Bluetooth. A long press or a remote open goes to the server instead and is heard on the relay,
 * which OpenScreens.relayHeard returns as one line. Each test stores its screen in the screen
 * field, so the @After step closes it even when an assertion fails.
 */
package com.soltevel.coslock.jobs.open

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.jobs.hotel.Desk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Elevator floors (ladder locks) and remote opening through the relay. */
class ElevatorAndRemoteTest : AppTest() {

    /**
     * Set by each test as soon as its screen starts, and null if a test fails before that.
     */
    private var screen: Activity? = null

    @After
    fun closeScreen() {
        screen?.let { OpenScreens.close(it) }
    }

    /**
     * Three floors of lock 37. The third has status "0".
     */
    private val floors = """[{"id":1,"lock_id":37,"number":1,"text":"1","status":"1"},
        {"id":2,"lock_id":37,"number":2,"text":"2","status":"1"},{"id":3,"lock_id":37,"number":3,"text":"3","status":"0"}]"""

    /**
     * Returns the tappable fl_bg of the floor row at an adapter position. The row must already be
     * bound, or !! throws.
     */
    private fun BluetoothActivity.floor(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rv_ladder)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.fl_bg)
    }

    @Test
    fun tapAFloorCallsTheElevatorOverBluetooth() {
        storeUser()
        val lock = FakeLock()
        OpenScreens.replies(lock, bigType = "5")
        backend.reply("v4/Lock/getFloorList", floors)
        backend.reply("v4/openLock", """{"sendLockData":[{"k":"06","v":"00112233445566778899aabbccddeeff","l":"18"}],"historyId":601}""")
        val bluetooth = OpenScreens.start(OpenScreens.device(lock, bigType = "5"))
        screen = bluetooth
        awaitRequest("v4/Lock/getFloorList")
        // Waits until the lock is connected, isHasAdmi is 1 and deviceInfo has arrived, before any
        // floor is tapped.
        assertTrue(await { lock.connected && bluetooth.isHasAdmi == 1 && bluetooth.deviceInfo != null })

        // Position 1 is floor number 2. The open is reported to v4/open/notify with result 1, and
        // the lock receives a 0a frame with attribute 2b "0101".
        bluetooth.floor(1).performClick()
        assertEquals(1, JSONObject(awaitRequest("v4/open/notify").data).getInt("result"))
        assertTrue(await { bluetooth.bFragment!!.ladderList!![1].isChoose })
        assertEquals(mapOf("2b" to "0101"), lock.sent("0a").last().attrs)
        // Only the tapped floor is marked chosen.
        assertEquals(false, bluetooth.bFragment!!.ladderList!![0].isChoose)
    }

    @Test
    fun aGuestMayCallOnlyTheFloorsGivenToThem() {
        storeUser()
        val lock = FakeLock()
        OpenScreens.replies(lock, bigType = "5", admin = 0)
        // The guest's floor list "3,12" decides availability: only the row numbered 3 is
        // available, and 12 matches no row.
        backend.reply("v2/manage/userInfo", """{"manage_id":5,"uid":12,"floor":"3,12"}""")
        backend.reply("v4/Lock/getFloorList", floors)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock, admin = 0, bigType = "5"))
        screen = bluetooth
        assertEquals(5, JSONObject(awaitRequest("v2/manage/userInfo").data).getInt("manage_id"))
        awaitRequest("v4/Lock/getFloorList")
        assertEquals(listOf(false, false, true), bluetooth.bFragment!!.ladderList!!.map { it.isAvailable })

        // Floor 2 is not available, so the tap leaves chooseLadder at -1. Floor 3 sets it to 2,
        // its adapter position, and asks v4/openLock.
        bluetooth.floor(1).performClick()
        assertEquals(-1, bluetooth.chooseLadder)
        bluetooth.floor(2).performClick()
        assertEquals(2, bluetooth.chooseLadder)
        awaitRequest("v4/openLock")
    }

    @Test
    fun longPressAFloorCallsTheElevatorThroughTheRelay() {
        storeUser()
        val lock = FakeLock()
        OpenScreens.replies(lock, bigType = "5")
        backend.reply("v4/Lock/getFloorList", floors)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock, bigType = "5", online = 1))
        screen = bluetooth
        awaitRequest("v4/Lock/getFloorList")

        val heard = OpenScreens.relayHeard {
            bluetooth.floor(0).performLongClick()
            // Position 0 is sent as floor "1".
            assertEquals("1", JSONObject(awaitRequest("v4/openLockFloor").data).getString("floor"))
            assertTrue(await { bluetooth.bFragment!!.ladderList!![0].isChoose })
        }
        // The relay line names lock 37, and the long press sends no Bluetooth frame.
        assertEquals("[relay] 4_37 -> 1", heard)
        assertTrue(lock.frames.isEmpty())
    }

    @Test
    fun remoteOpenThroughTheGatewayAndRelay() {
        storeUser()
        val lock = FakeLock(inRange = false)
        OpenScreens.replies(lock, gateway = 1)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock))
        screen = bluetooth
        awaitRequest("v2/lock/info")
        val remote = bluetooth.findViewById<ImageView>(R.id.iv_remote)
        // With gateway = 1, the remote button is shown.
        assertEquals(View.VISIBLE, remote.visibility)

        val heard = OpenScreens.relayHeard {
            remote.performClick()
            val sent = JSONObject(awaitRequest("v4/lock/setRemoteOpenLockByGateWay").data)
            assertEquals(37, sent.getInt("lock_id"))
            // The request names both lock 37 and the lock's own mac_id.
            assertEquals(lock.macId, sent.getString("mac_id"))
            assertTrue(await { remote.visibility == View.VISIBLE })
        }
        assertEquals("[relay] 2_37 -> 1", heard)
        // Once the relay has answered, iv_load is hidden again.
        assertEquals(View.INVISIBLE, bluetooth.findViewById<View>(R.id.iv_load).visibility)
    }

    @Test
    fun longPressOpensALoraLockThroughTheRelayThenUpdatesItsLog() {
        storeUser()
        val lock = FakeLock(inRange = false)
        OpenScreens.replies(lock, lora = 1)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock))
        screen = bluetooth
        awaitRequest("v2/lock/info")
        assertEquals(bluetooth.getString(R.string.unlock_remotely), bluetooth.findViewById<TextView>(R.id.tv_hint).text.toString())
        assertEquals(View.VISIBLE, bluetooth.findViewById<View>(R.id.iv_lora).visibility)

        val heard = OpenScreens.relayHeard {
            bluetooth.findViewById<View>(R.id.iv_open).performLongClick()
            val sent = JSONObject(awaitRequest("v4/lock/setRemoteOpenLockByLoraGateWay").data)
            assertEquals(37, sent.getInt("lock_id"))
            // The LoRa open sends isWifi 2 and is followed by a log update request carrying the
            // lock's mac_id. The access-control lock below sends isWifi 1.
            assertEquals(2, sent.getInt("isWifi"))
            assertEquals(lock.macId, JSONObject(awaitRequest("v4/lock/updateTimeOpenLockByLoraGateWay").data).getString("mac_id"))
        }
        assertEquals("[relay] 5_37 -> 1", heard)
        assertEquals(View.INVISIBLE, bluetooth.findViewById<View>(R.id.iv_load).visibility)
        // refused by the server: the spinner stops
        backend.requests().clear()
        // Desk.refuse queues a refusal with the message "网关离线", which the screen shows as a toast.
        Desk.refuse(backend, "v4/lock/setRemoteOpenLockByLoraGateWay", "网关离线")
        bluetooth.findViewById<View>(R.id.iv_open).performLongClick()
        awaitRequest("v4/lock/setRemoteOpenLockByLoraGateWay")
        assertEquals("网关离线", lastToast())
        assertEquals(View.INVISIBLE, bluetooth.findViewById<View>(R.id.iv_load).visibility)
    }

    @Test
    fun tapOnALoraLocksBatteryAsksForAFreshLevel() {
        storeUser()
        val lock = FakeLock(inRange = false)
        OpenScreens.replies(lock, lora = 1)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock))
        screen = bluetooth
        awaitRequest("v2/lock/info")
        val battery = bluetooth.findViewById<TextView>(R.id.tv_bat)
        assertEquals("80%", battery.text.toString())

        // Queued before the tap: the next lock info reports quantity 0.5, shown as "50%".
        backend.reply("v2/lock/info", OpenScreens.deviceInfo(lock, 0, "1", "", lora = 1, quantity = 0.5))
        bluetooth.findViewById<View>(R.id.iv_bat).performClick()
        val sent = JSONObject(awaitRequest("v4/Device/syncQuantity").data)
        assertEquals(37, sent.getInt("lock_id"))
        assertEquals(lock.macId, sent.getString("mac_id"))
        backend.requests().clear()
        // Advancing the main looper by 30 seconds brings the second v2/lock/info request. Requests
        // were cleared first, so the wait matches only that one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitRequest("v2/lock/info")
        assertTrue(await { battery.text.toString() == "50%" })
    }

    @Test
    fun accessControlLockShowsItsOnlineStateAndOpensRemotelyOnLongPress() {
        storeUser()
        val lock = FakeLock(inRange = false)
        OpenScreens.replies(lock, bigType = "2")
        // bigType "2" with online = 1 shows the device_on status image and makes the battery
        // INVISIBLE.
        val bluetooth = OpenScreens.start(OpenScreens.device(lock, bigType = "2", online = 1))
        screen = bluetooth
        awaitRequest("v2/lock/info")
        val status = bluetooth.findViewById<ImageView>(R.id.iv_status)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(R.mipmap.device_on, shadowOf(status.drawable).createdFromResId)
        assertEquals(View.INVISIBLE, bluetooth.findViewById<View>(R.id.tv_bat).visibility)

        val heard = OpenScreens.relayHeard {
            bluetooth.findViewById<View>(R.id.iv_open).performLongClick()
            assertEquals(1, JSONObject(awaitRequest("v4/lock/setRemoteOpenLockByGateWay").data).getInt("isWifi"))
            // enablaClick becomes true after the remote open.
            assertTrue(await { bluetooth.bFragment!!.enablaClick })
        }
        assertEquals("[relay] 4_37 -> 1", heard)
        assertTrue(lock.frames.isEmpty())
    }
}
