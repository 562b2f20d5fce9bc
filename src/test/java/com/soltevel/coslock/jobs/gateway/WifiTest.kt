/*
 * Covers the Wi-Fi setup screens for a lock (WifiActivity) and for a gateway (WifiActivity2), with
 * Robolectric shadows in place of the system Wi-Fi service and FakeLock in place of the Bluetooth
 * lock. The lock screen asks v1/lock/getWifi as it opens; the name and password fields are then
 * filled from the saved network, the current connection, the history screen or the scan list.
 * Pressing start checks both fields and sends a join command to the lock over Bluetooth. The
 * network is saved on the server through v1/lock/setWifi only after the lock has answered and
 * disconnected.
 */
package com.soltevel.coslock.jobs.gateway

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.SsidActivity
import com.soltevel.coslock.activity.WifiActivity
import com.soltevel.coslock.activity.WifiActivity2
import com.soltevel.coslock.activity.WifiHistoryActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import java.util.concurrent.TimeUnit

/** The Wi-Fi a lock or a gateway joins: the saved one, the current one, the history, the scan list. */
class WifiTest : AppTest() {

    /**
     * A getter, so each use reads the service again and sees whatever the shadow was given last.
     */
    private val wifi get() = Screens.app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Before
    fun user() {
        storeUser()
    }

    /** The lock's Wi-Fi screen, as the lock's screens start it. */
    private fun lockWifi(): WifiActivity {
        val intent = Intent(Screens.app, WifiActivity::class.java)
            .putExtra("mac", "11:22:33:44:55:66").putExtra("lock", 31).putExtra("bluetooth", "WIFI-L1").putExtra("type", "0")
        val screen = Screens.start(intent) as WifiActivity
        // Fails at once unless the screen's first request names lock 31.
        assertEquals(31, Gw.sent(awaitRequest("v1/lock/getWifi"))["lock_id"].asInt)
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun lockWifiShowsTheSavedNetwork() {
        shadowOf(Screens.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The saved network's name and password fill the two fields as they arrive.
        backend.reply("v1/lock/getWifi", """{"uid":12,"lock_id":31,"name":"HomeNet","password":"abc12345"}""")
        val screen = lockWifi()
        assertEquals(listOf("HomeNet", "abc12345"), listOf(text(screen, R.id.ed_name), text(screen, R.id.ed_pwd)))
    }

    @Test
    fun withoutASavedNetworkTheCurrentOneIsProposedOnlyWithLocationPermission() {
        // The phone's current connection is set to the network called Office.
        val current = ShadowWifiInfo.newInstance()
        shadowOf(current).setSSID("Office")
        shadowOf(wifi).setConnectionInfo(current)
        // A null body means the lock has no saved network, which is the only case where the
        // current one is offered.
        backend.reply("v1/lock/getWifi", "null")

        // refused before: no current network, a toast says to type it
        UserPreference.putInt(UserPreference.LOC3, 1)
        val refused = lockWifi()
        assertEquals("定位权限获取失败，请手动填写WiFi数据", lastToast())
        assertEquals("", text(refused, R.id.ed_name))

        // After backend.clear, the null reply has to be queued again for the next screen.
        shadowOf(Screens.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        backend.clear()
        backend.reply("v1/lock/getWifi", "null")
        val granted = lockWifi()
        // With permission granted, the current network's name is proposed.
        assertEquals("Office", text(granted, R.id.ed_name))

        // on no Wi-Fi the system's unknown-SSID marker is not taken for a name
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance())
        backend.clear()
        backend.reply("v1/lock/getWifi", "null")
        assertEquals("", text(lockWifi(), R.id.ed_name))
    }

    @Test
    fun historyFillsNameAndPassword() {
        val screen = lockWifi()
        // Two saved networks; the second, at row 1, is the one picked.
        backend.reply("v1/lock/getHistoryWifi", """{"data":[
            {"uid":12,"lock_id":31,"name":"HomeNet","password":"abc12345"},
            {"uid":12,"lock_id":30,"name":"ShopNet","password":"shop2024"}],"current_page":1,"last_page":1}""")
        screen.click(R.id.iv_wifi2)
        val history = Screens.follow(screen)!!
        assertTrue(history is WifiHistoryActivity)
        val sent = Gw.sent(awaitRequest("v1/lock/getHistoryWifi"))
        // The history request carries the stored user's uid 12 and page 1.
        assertEquals(listOf(12, 1), listOf("uid", "page").map { sent[it].asInt })
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the end of the cell is checked, since the name may follow other text in the row.
        assertTrue(Screens.rows(list, R.id.tv_name)[1].endsWith("ShopNet"))
        Screens.row(list, 1).findViewById<android.view.View>(R.id.fl_bg).performClick()
        assertTrue(history.isFinishing)
        // Gw.answer passes the finished history screen's result back to the Wi-Fi screen, which
        // fills both fields.
        Gw.answer(screen, history)
        assertEquals(listOf("ShopNet", "shop2024"), listOf(text(screen, R.id.ed_name), text(screen, R.id.ed_pwd)))
    }

    @Test
    fun scanListOffersNamedNetworksAndReturnsOnlyA24GhzOne() {
        // a fresh list, as the system hands one out on each call
        shadowOf(wifi).setScanResults(arrayListOf(
            ShadowScanResult.newInstance("", "00:00:00:00:00:01", "[WPA2]", -40, 2412),
            ShadowScanResult.newInstance("Home24", "00:00:00:00:00:02", "[WPA2]", -50, 2437),
            ShadowScanResult.newInstance("Home5", "00:00:00:00:00:03", "[WPA2]", -55, 5180)))
        // The scan holds an entry with an empty SSID, one at 2437 MHz and one at 5180 MHz.
        val screen = lockWifi()
        screen.click(R.id.iv_wifi)
        val ssid = Screens.follow(screen)!!
        assertTrue(ssid is SsidActivity)
        val list = ssid.findViewById<RecyclerView>(R.id.recycler)
        // The entry with no SSID is left out of the list.
        assertEquals(listOf("Home24", "Home5"), Screens.rows(list, R.id.tv_ssid))

        // The 5180 MHz network is refused with the 2.4 GHz toast, and the list stays open.
        Screens.row(list, 1).findViewById<android.view.View>(R.id.fl_bg).performClick()
        assertEquals(Screens.app.getString(R.string._2_4gwifi), lastToast())
        assertFalse(ssid.isFinishing)

        // The 2437 MHz network is accepted and its name returned.
        Screens.row(list, 0).findViewById<android.view.View>(R.id.fl_bg).performClick()
        assertTrue(ssid.isFinishing)
        Gw.answer(screen, ssid)
        assertEquals("Home24", text(screen, R.id.ed_name))
    }

    @Test
    fun lockWifiNeedsBothFieldsInLettersAndDigits() {
        val screen = lockWifi()
        screen.type(R.id.ed_name, "")
        screen.type(R.id.ed_pwd, "abc12345")
        // An empty name is refused before anything else is checked.
        screen.click(R.id.tv_start)
        assertEquals(Screens.app.getString(R.string.content_is_empty), lastToast())
        // the name and password go between quotes in the lock's command
        screen.type(R.id.ed_name, "Home\"Net")
        // A quote in the name is refused with the letters-and-digits hint, and the screen has not
        // registered on the default EventBus.
        screen.click(R.id.tv_start)
        assertEquals(Screens.app.getString(R.string.wifi_hint), lastToast())
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(screen))
    }

    @Test
    fun lockGetsTheNetworkOverBluetoothAndTheServerKeepsIt() {
        val lock = FakeLock()
        backend.reply("v1/lock/getWifi", "null")
        val screen = Screens.start(Intent(Screens.app, WifiActivity::class.java)
            .putExtra("mac", lock.macId).putExtra("lock", 31).putExtra("bluetooth", lock.name).putExtra("type", "0")) as WifiActivity
        awaitRequest("v1/lock/getWifi")
        screen.type(R.id.ed_name, "HomeNet")
        screen.type(R.id.ed_pwd, "abc12345")
        screen.click(R.id.tv_start)
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        // The 0a command's attribute 80 carries the join command as hex, with name and password
        // quoted and a CRLF at the end.
        assertEquals(Gw.hex("AT+CWJAP_DEF=\"HomeNet\",\"abc12345\"\r\n"), lock.sent("0a").single().attrs["80"])
        // the lock took the settings (its answer), then leaves to join the network
        assertTrue(await { screen.isCodeSuccess })
        // The setWifi request goes out only once the lock drops the connection.
        lock.drop()
        val saved = Gw.sent(awaitRequest("v1/lock/setWifi"))
        assertEquals(listOf("31", "HomeNet", "abc12345"), listOf("lock_id", "name", "password").map { saved[it].asString })
        // Success is reported with the second Wi-Fi hint.
        assertEquals(Screens.app.getString(R.string.wifi_hint2), lastToast())
        Gw.close(screen)
    }

    @Test
    fun lockOutOfReachFails() {
        // The phone's Bluetooth is ready but no fake lock answers, so the scans find nothing.
        FakeLock.phoneReady()
        backend.reply("v1/lock/getWifi", "null")
        val screen = lockWifi()
        screen.type(R.id.ed_name, "HomeNet")
        screen.type(R.id.ed_pwd, "abc12345")
        screen.click(R.id.tv_start)
        // a scan of 10 s, then one more of 5 s
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        // The failure shows the fourth Wi-Fi hint and saves nothing on the server.
        assertEquals(Screens.app.getString(R.string.wifi_hint4), lastToast())
        Screens.idle()
        assertNull(backend.last("v1/lock/setWifi"))
        Gw.close(screen)
    }

    @Test
    fun gatewayWifiNeedsBothFieldsInLettersAndDigits() {
        // as the gateway scan list starts it
        val screen = Screens.start(Intent(Screens.app, WifiActivity2::class.java)
            .putExtra("mac", "AA:BB:CC:DD:EE:01").putExtra("blue", "GTW-A1"))
        // Same checks on the gateway screen: an empty password is refused first.
        screen.type(R.id.ed_name, "HomeNet")
        screen.type(R.id.ed_pwd, "")
        screen.click(R.id.tv_start)
        assertEquals(Screens.app.getString(R.string.content_is_empty), lastToast())
        // A space in the password is refused with the letters-and-digits hint, and the hint line
        // stays empty.
        screen.type(R.id.ed_pwd, "abc 12345")
        screen.click(R.id.tv_start)
        assertEquals(Screens.app.getString(R.string.wifi_hint), lastToast())
        assertEquals("", text(screen, R.id.tv_hint1))
        Gw.close(screen)
    }
}
