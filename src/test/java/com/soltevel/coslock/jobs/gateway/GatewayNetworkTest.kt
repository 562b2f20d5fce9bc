/*
 * Follows a gateway from the Bluetooth scan to the Wi-Fi setup screen and on to its registration
 * on the server, with FakeLock standing in as the gateway. The scan test checks the listed name
 * and MAC and the extras handed to WifiActivity2; the empty-scan test checks the not-found hint
 * and the location-settings dialog. The setup tests type a network name and password, read back
 * the AT command the gateway received through its GATT write characteristic, then let the gateway
 * answer: OK leads to v4/lockGateway/add, any other answer to a toast and no add.
 */
package com.soltevel.coslock.jobs.gateway

import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.GatewayActivity
import com.soltevel.coslock.activity.GatewayListActivity
import com.soltevel.coslock.activity.WifiActivity2
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Adding a gateway: find it over Bluetooth, give it the Wi-Fi to join, register it on the server. */
class GatewayNetworkTest : AppTest() {

    /**
     * Every test runs as a stored user, since the list, add and history requests are made for that
     * user.
     */
    @Before
    fun user() {
        storeUser()
    }

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun addOpensTheScanThatListsNearbyGateways() {
        // A gateway advertising as WGT-G1 is in range before the scan starts, so it is the one row
        // expected.
        FakeLock(name = "WGT-G1", mac = "AA:BB:CC:DD:EE:10")
        backend.reply("v4/lockGateway/lists", """{"data":[],"current_page":1,"last_page":1}""")
        val gateways = Screens.start(Intent(Screens.app, GatewayActivity::class.java))
        gateways.click(R.id.iv_add)
        // Screens.follow is taken to return the screen GatewayActivity started from its add
        // button.
        val scan = Screens.follow(gateways)!!
        assertTrue(scan is GatewayListActivity)
        val list = scan.findViewById<RecyclerView>(R.id.recyclerView)
        // The scan fills its list asynchronously, so the test waits for the single row rather than
        // checking at once.
        assertTrue(await { list.adapter?.itemCount == 1 })
        assertEquals(listOf("WGT-G1"), Screens.rows(list, R.id.tv_name))
        assertEquals(listOf("AA:BB:CC:DD:EE:10"), Screens.rows(list, R.id.tv_mac_adress))

        Screens.row(list, 0).findViewById<android.view.View>(R.id.fl_item).performClick()
        val config = shadowOf(scan).nextStartedActivity
        assertEquals(WifiActivity2::class.java.name, config.component!!.className)
        // The picked gateway's MAC and Bluetooth name travel to WifiActivity2 as the mac and blue
        // extras.
        assertEquals(listOf("AA:BB:CC:DD:EE:10", "WGT-G1"), listOf(config.getStringExtra("mac"), config.getStringExtra("blue")))
        Gw.close(scan)
    }

    @Test
    fun scanWithoutGatewaysSaysNoneFoundAndNeedsLocationOn() {
        FakeLock.phoneReady()
        val scan = Screens.start(Intent(Screens.app, GatewayListActivity::class.java))
        // Eleven seconds of main-looper time go by with no gateway in range, after which the
        // not-found hint is expected.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals(Screens.app.getString(R.string.davice_not_find), text(scan, R.id.tv_hint))
        Gw.close(scan)

        // with location off the scan does not start: a dialog leads to the location settings
        shadowOf(Screens.app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager)
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false)
        val off = Screens.start(Intent(Screens.app, GatewayListActivity::class.java))
        val dialog = Screens.dialog() as android.app.AlertDialog
        assertEquals(Screens.app.getString(R.string.need_bluetooth_and_address),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        // The dialog's positive button is expected to open the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(off).nextStartedActivity.action)
        Gw.close(off)
    }

    @Test
    fun gatewayJoinsTheWifiAndIsRegistered() {
        val gateway = FakeLock(name = "GTW-G2", mac = "AA:BB:CC:DD:EE:20")
        // An empty Wi-Fi history, so the network name and password come only from what is typed.
        backend.reply("v1/lock/getHistoryWifi", """{"data":[],"current_page":1,"last_page":1}""")
        // as the scan list starts it for the gateway picked there
        val screen = Screens.start(Intent(Screens.app, WifiActivity2::class.java)
            .putExtra("mac", "AA:BB:CC:DD:EE:20").putExtra("blue", "GTW-G2"))
        screen.type(R.id.ed_name, "HomeNet")
        screen.type(R.id.ed_pwd, "abc12345")
        screen.click(R.id.tv_start)
        assertTrue(await { text(screen, R.id.tv_hint1).contains("数据发送完成") })
        // the gateway got the AT command, ended by CR LF as a GTW gateway wants it
        val gatt = BleManager.getInstance().getBluetoothGatt(MyApp.globalLock!!.bledevice)!!
        val written = gatt.getService(UUID.fromString(Constants.UUID_SERVICE)).getCharacteristic(UUID.fromString(Constants.UUID_WRITE)).value
        assertEquals(Gw.hex("AT+CWJAP_DEF=\"HomeNet\",\"abc12345\"\r\n"), written.joinToString("") { "%02x".format(it) })

        Screens.idle()
        // The gateway answers OK CR LF, 4f4b0d0a in hex, which completes the join.
        gateway.notify(Gw.hex("OK\r\n"))
        val sent = Gw.sent(awaitRequest("v4/lockGateway/add"))
        // A newly added gateway is sent with gateway_id 0, its Bluetooth name, its MAC and an
        // empty note.
        assertEquals(listOf("0", "GTW-G2", "AA:BB:CC:DD:EE:20", ""), listOf("gateway_id", "bluetooth", "mac_id", "note").map { sent[it].asString })
        assertEquals(Screens.app.getString(R.string.add_success), lastToast())
        assertTrue(screen.isFinishing)
        Gw.close(screen)
    }

    @Test
    fun gatewayAnsweringAnythingButOkFails() {
        val gateway = FakeLock(name = "GTW-G3", mac = "AA:BB:CC:DD:EE:30")
        val screen = Screens.start(Intent(Screens.app, WifiActivity2::class.java)
            .putExtra("mac", "AA:BB:CC:DD:EE:30").putExtra("blue", "GTW-G3"))
        screen.type(R.id.ed_name, "HomeNet")
        screen.type(R.id.ed_pwd, "wrongpwd")
        screen.click(R.id.tv_start)
        assertTrue(await { text(screen, R.id.tv_hint1).contains("数据发送完成") })
        Screens.idle()
        // Any answer other than OK, here FAIL CR LF, ends with the wifi_hint4 toast.
        gateway.notify(Gw.hex("FAIL\r\n"))
        assertTrue(await { lastToast() == Screens.app.getString(R.string.wifi_hint4) })
        Screens.idle()
        // A failed join never reaches the registration request.
        assertEquals(null, backend.last("v4/lockGateway/add"))
        Gw.close(screen)
    }
}
