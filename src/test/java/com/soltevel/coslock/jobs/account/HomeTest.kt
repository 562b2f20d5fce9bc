/*
 * Drives the MainActivity home screen under Robolectric against the test backend. Each reply is
 * set with backend.reply before the action that sends the request. Every test starts through home,
 * which stores a user, sets a lock-list reply and waits for the first list request. Later steps
 * follow one pattern: set the next reply, act, await the request, then check the fields sent
 * together with what the list shows or which activity was started. nextListRequest clears the
 * recorded requests first, so the awaited request is the one the action caused. It then idles the
 * main looper, so the refresh header or footer finishes before rows are read.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.activity.DeviceSearchActivity
import com.soltevel.coslock.activity.IdentityAuthenActivity
import com.soltevel.coslock.activity.LockQrDealActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.ResultActivity
import com.soltevel.coslock.activity.SetLockActivity
import com.soltevel.coslock.activity.UserFaceOpenDoorActivty
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.fragment.DeivceFragment
import com.soltevel.coslock.fragment.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home: the tabs, the device list with its filters, sort, search, opening and long-press delete. */
class HomeTest : AppTest() {

    /**
     * The list reply is set before MainActivity starts because the screen asks for the list as it
     * opens. Returns only after that first v4/lockList request has been recorded. last is handed
     * to Acct.lockList; the paging test passes 2 so that a pull-up has a second page to fetch.
     */
    private fun home(vararg devices: String, last: Int = 1): Activity {
        storeUser()
        backend.reply("v4/lockList", Acct.lockList(*devices, last = last))
        val main = Screens.start(Intent(Screens.app, MainActivity::class.java))
        awaitRequest("v4/lockList")
        return main
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.deviceRecyclerView)

    /**
     * Collects the device names in list order through Screens.rows, reading each row's
     * tv_feed_content.
     */
    private fun Activity.names() = Screens.rows(list(), R.id.tv_feed_content)

    /** The list request the home screen sends next. */
    private fun nextListRequest(act: () -> Unit): com.google.gson.JsonObject {
        // Clearing first means the awaited request can only come from act, not from an earlier
        // list load.
        backend.requests().clear()
        act()
        // Acct.sent gives the request body as a JSON object, whose fields such as page, sort_type
        // or big_lock_type the callers read.
        val sent = Acct.sent(awaitRequest("v4/lockList"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the header or footer closes
        return sent
    }

    /**
     * Clicks one row of a menu's RecyclerView and lets pending main-thread work run, so the menu's
     * reaction is applied before the next assertion.
     */
    private fun Activity.tapMenuRow(recycler: Int, position: Int) {
        Screens.row(findViewById(recycler), position).performClick()
        Screens.idle()
    }

    @Test
    fun theTabsSwitchBetweenDevicesAndMeAndTheMiddleAddsALock() {
        // The device fragment is the one in frameLayout at launch; switching tabs needs an idle
        // before the fragment manager reports the new one.
        val main = home() as AppCompatActivity
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.frameLayout)
        assertTrue(shown() is DeivceFragment)
        main.click(R.id.rl_mime)
        Screens.idle()
        assertTrue(shown() is MineFragment)
        main.click(R.id.rl_device)
        Screens.idle()
        assertTrue(shown() is DeivceFragment)
        // The middle tab does not swap fragments: it starts SetLockActivity, so the check reads
        // the started intent instead of frameLayout.
        main.click(R.id.rl_tool)
        assertEquals(SetLockActivity::class.java.name, Acct.started(main)!!.component!!.className)
    }

    @Test
    fun theListShowsMyDevicesRefreshesAndLoadsMore() {
        // Two devices on page 1 with last = 2, so the first page is not the final one and a
        // pull-up has more to load.
        val main = home(Acct.device(1, "前门"), Acct.device(2, "后门"), last = 2)
        assertTrue(await { main.list().adapter?.itemCount == 2 })
        assertEquals(listOf("前门", "后门"), main.names())

        // Page 2 carries one more device; pull-up sends page 2 and appends its row, giving three
        // names in order.
        backend.reply("v4/lockList", Acct.lockList(Acct.device(3, "车库"), page = 2, last = 2))
        assertEquals(2, nextListRequest { Acct.pullUp(main.findViewById(R.id.smartRefresh)) }["page"].asInt)
        assertEquals(listOf("前门", "后门", "车库"), main.names())

        // Pull-down asks for page 1 again and replaces the list rather than appending, so the
        // one-device reply leaves a single row.
        backend.reply("v4/lockList", Acct.lockList(Acct.device(1, "前门")))
        assertEquals(1, nextListRequest { Acct.pullDown(main.findViewById(R.id.smartRefresh)) }["page"].asInt)
        assertEquals(listOf("前门"), main.names())
    }

    @Test
    fun anEmptyListOffersToAddTheFirstLock() {
        val main = home()
        // rl_nodeivce is the empty-state view; with no devices in the reply it turns visible, and
        // tapping it leads to adding a lock.
        val none = main.findViewById<View>(R.id.rl_nodeivce)
        assertTrue(await { none.visibility == View.VISIBLE })
        none.performClick()
        assertEquals(SetLockActivity::class.java.name, Acct.started(main)!!.component!!.className)
    }

    @Test
    fun sortAndTypeFiltersAskTheServerForThatOrder() {
        val main = home(Acct.device(1, "前门"))
        // The sort menu lists five orders in this order. Row 1 (Z–A) must go out as sort_field
        // note with sort_type desc and become the sort label.
        main.click(R.id.fl_f_sort)
        Screens.idle()
        assertEquals(listOf(R.string.a_z, R.string.z_a, R.string._0, R.string._02, R.string.battery_level).map { main.getString(it) },
            Screens.rows(main.findViewById(R.id.tab_recycler), R.id.tv_group_name))
        var sent = nextListRequest { main.tapMenuRow(R.id.tab_recycler, 1) }
        assertEquals("note", sent["sort_field"].asString)
        assertEquals("desc", sent["sort_type"].asString)
        assertEquals(main.getString(R.string.z_a), main.findViewById<TextView>(R.id.tv_f_sort).text)

        // Only the tv_sure tap is wrapped in nextListRequest, so the awaited request is the one
        // sent on confirm. It carries big_lock_type 2 and still has desc from the earlier sort,
        // showing that the two filters combine.
        main.click(R.id.fl_s_group)
        main.tapMenuRow(R.id.tab_recycler, 1)
        sent = nextListRequest { main.click(R.id.tv_sure) }
        assertEquals(2, sent["big_lock_type"].asInt)
        assertEquals("desc", sent["sort_type"].asString)
        assertEquals(main.getString(R.string.portals), main.findViewById<TextView>(R.id.tv_s_group).text)

        // Clearing the type filter sends big_lock_type 0.
        sent = nextListRequest { main.click(R.id.tv_clear) }
        assertEquals(0, sent["big_lock_type"].asInt)
    }

    @Test
    fun theGroupFilterNarrowsTheListToAFloor() {
        val main = home(Acct.device(1, "前门"))
        // Two-level group data: one building with id 1, then two floors, one under parent 1 and
        // one under parent 2.
        backend.reply("v4/hotel/parentCategoryList", """[{"room_category_id":1,"name":"一号楼","parent_id":0,"roomNum":0}]""")
        backend.reply("v4/hotel/categoryList", """[{"room_category_id":11,"name":"一楼","parent_id":1,"roomNum":2},
            {"room_category_id":21,"name":"别楼","parent_id":2,"roomNum":2}]""")
        main.click(R.id.fl_f_group)
        awaitRequest("v4/hotel/parentCategoryList")
        awaitRequest("v4/hotel/categoryList")
        // Only the building appears in the first column; the floors wait for a building to be
        // picked.
        assertEquals(listOf("一号楼"), Screens.rows(main.findViewById(R.id.tab_recycler1), R.id.tv_group_name))

        main.tapMenuRow(R.id.tab_recycler1, 0)
        // Picking building 1 shows only the floor whose parent_id is 1, so the floor under parent
        // 2 is left out.
        assertEquals(listOf("一楼"), Screens.rows(main.findViewById(R.id.tab_recycler2), R.id.tv_group_name))
        main.tapMenuRow(R.id.tab_recycler2, 0)
        // The chosen floor's room_category_id goes out as the string "11" and its name becomes the
        // label; clearing sends "0".
        assertEquals("11", nextListRequest { main.click(R.id.tv_sure) }["room_category_id"].asString)
        assertEquals("一楼", main.findViewById<TextView>(R.id.tv_f_group).text)

        assertEquals("0", nextListRequest { main.click(R.id.tv_clear) }["room_category_id"].asString)
    }

    @Test
    fun tappingADeviceOpensTheScreenItsRoleAndStatusAllow() {
        // Four devices cover the routes: an admin's lock, and three user locks with status 3,
        // status 1 plus face check, and status 2.
        val main = home(Acct.device(1, "我的锁", admin = 1), Acct.device(2, "过期", admin = 0, status = 3),
            Acct.device(3, "人脸", admin = 0, status = 1, face = 1), Acct.device(4, "限时", admin = 0, status = 2))
        assertTrue(await { main.list().adapter?.itemCount == 4 })
        // Taps the row's fl_root and returns the intent that Acct.started reports for main.
        fun open(position: Int): Intent {
            Screens.row(main.list(), position).findViewById<View>(R.id.fl_root).performClick()
            return Acct.started(main)!!
        }
        // The admin's lock opens the Bluetooth screen and passes the Device itself as the device
        // extra.
        var next = open(0)
        assertEquals(BluetoothActivity::class.java.name, next.component!!.className)
        assertEquals(1, (next.getSerializableExtra("device") as Device).lock_id)
        // A user's lock with status 3 leads to ResultActivity with result 3 instead of the lock
        // screen.
        next = open(1)
        assertEquals(ResultActivity::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("result", 0))
        // A face-checked lock first goes to identity authentication with result 1 while ISAUTH is
        // unset; once it is set, the same row opens the face screen.
        next = open(2)
        assertEquals(IdentityAuthenActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("result", 0))
        UserPreference.putInt(UserPreference.ISAUTH, 1) // identity verified: the face check itself
        assertEquals(UserFaceOpenDoorActivty::class.java.name, open(2).component!!.className)
        // Status 2 without a face check opens the Bluetooth screen, as the admin's lock does.
        assertEquals(BluetoothActivity::class.java.name, open(3).component!!.className)
    }

    @Test
    fun scanningALockCodeAsksForBluetoothAndCameraThenNeedsLocationOn() {
        val main = home()
        // The GPS provider state picks the path. Enabled leads to the permission request; disabled
        // shows an alert that leads to the location settings.
        val location = shadowOf(Screens.app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main.click(R.id.iv_scan)
        // Closing the explanation dialog triggers the request. answerPermissions returns the
        // permissions asked, in order, and grants them, after which the QR screen starts.
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA),
            Acct.answerPermissions(main, grant = true))
        assertEquals(LockQrDealActivity::class.java.name, Acct.started(main)!!.component!!.className)

        // With GPS off, the same tap shows an AlertDialog whose positive button starts the system
        // location-settings action.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        main.click(R.id.iv_scan)
        (Screens.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Acct.started(main)!!.action)
    }

    @Test
    fun longPressDeletesAUsersDevice() {
        // A device where the person is not admin, so deleting goes through the server's checkOut
        // only.
        val main = home(Acct.device(2, "朋友家", admin = 0))
        assertTrue(await { main.list().adapter?.itemCount == 1 })
        Screens.row(main.list(), 0).findViewById<View>(R.id.fl_root).performLongClick()
        val dialog = Screens.dialog()!!
        // The confirm text quotes the device's note.
        assertEquals("是否将“朋友家”删除/恢复出厂？", dialog.findViewById<TextView>(R.id.tv_content).text)

        // First attempt: the server refuses, and its message is shown as a toast.
        Acct.refuse(backend, "v2/lock/checkOut", "删除失败")
        dialog.findViewById<View>(R.id.tv_delete).performClick()
        awaitRequest("v2/lock/checkOut")
        assertEquals("删除失败", lastToast())

        backend.rawReply("v2/lock/checkOut", null)
        // The success reply and an empty list are set before the second long-press, so checkOut
        // succeeds and the reload comes back empty.
        backend.reply("v2/lock/checkOut", "\"删除成功\"")
        backend.reply("v4/lockList", Acct.lockList())
        Screens.row(main.list(), 0).findViewById<View>(R.id.fl_root).performLongClick()
        // Cleared here so the awaited checkOut is the one from this tap.
        backend.requests().clear()
        Screens.dialog()!!.findViewById<View>(R.id.tv_delete).performClick()
        val sent = Acct.sent(awaitRequest("v2/lock/checkOut"))
        assertEquals(2, sent["lock_id"].asInt)
        // manage_id is not given in this test, so 102 is what Acct.device built for lock 2.
        assertEquals(102, sent["manage_id"].asInt)
        assertEquals("删除成功", lastToast())
        // A successful delete reloads the list; the empty reply brings back the empty-state view.
        awaitRequest("v4/lockList")
        assertTrue(await { main.findViewById<View>(R.id.rl_nodeivce).visibility == View.VISIBLE })
    }

    @Test
    fun longPressResetsAnAdminsLockOverBluetoothThenTellsTheServer() {
        // FakeLock supplies the Bluetooth name and MAC that the device JSON carries, and records
        // the frames the app writes to it.
        val lock = FakeLock()
        // The device is written out in full so that bluetooth and mac_id match the FakeLock and
        // is_admin is 1, which turns the long-press delete into a reset.
        val main = home("""{"manage_id":105,"lock_id":5,"note":"前门","bluetooth":"${lock.name}","mac_id":"${lock.macId}",
            "is_admin":1,"manageStatus":1,"is_face":0,"quantity":0.8,"big_lock_type":"1","start_time":"","end_time":"","image":""}""")
        assertTrue(await { main.list().adapter?.itemCount == 1 })
        // The reset reply holds one entry with k, v and l. The test expects it to reach the lock
        // as a 0a frame whose attributes map k to v.
        backend.reply("v4/lock/reset", """[{"k":"10","v":"01","l":"3"}]""")
        backend.reply("v2/lock/callbackReset", "true")
        Screens.row(main.list(), 0).findViewById<View>(R.id.fl_root).performLongClick()
        Screens.dialog()!!.findViewById<View>(R.id.tv_delete).performClick()

        // The expected order is: ask the server for reset data with the lock's MAC, send the
        // frame, report back to callbackReset with the same MAC, then reload. That makes at least
        // two list requests, counting the first.
        assertEquals(lock.macId, Acct.sent(awaitRequest("v4/lock/reset"))["mac_id"].asString)
        // The recorded frames are the failure message, so a timeout shows what the lock did
        // receive.
        assertTrue(lock.frames.toString(), await { lock.sent("0a").isNotEmpty() })
        assertEquals(mapOf("10" to "01"), lock.sent("0a").single().attrs)
        assertEquals(lock.macId, Acct.sent(awaitRequest("v2/lock/callbackReset"))["mac_id"].asString)
        assertTrue(await { backend.requests().count { it.path == "v4/lockList" } >= 2 })
    }

    @Test
    fun searchFindsDevicesByKeywordAndOpensThem() {
        val main = home(Acct.device(1, "前门"))
        // The search icon opens DeviceSearchActivity, whose list and empty view use the same ids
        // as the home screen.
        main.click(R.id.iv_search)
        val search = Screens.follow(main)!!
        assertEquals(DeviceSearchActivity::class.java, search.javaClass)

        backend.reply("v4/lockList", Acct.lockList(Acct.device(7, "后门")))
        backend.requests().clear()
        // setQuery with submit true sends a list request whose searchData is the typed text; the
        // reply's single device is then listed and opens like a home row.
        search.findViewById<SearchView>(R.id.s_search).setQuery("后", true)
        assertEquals("后", Acct.sent(awaitRequest("v4/lockList"))["searchData"].asString)
        val list = search.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        assertEquals(listOf("后门"), Screens.rows(list, R.id.tv_feed_content))
        Screens.row(list, 0).findViewById<View>(R.id.fl_root).performClick()
        val next = Acct.started(search)!!
        assertEquals(BluetoothActivity::class.java.name, next.component!!.className)
        assertEquals(7, (next.getSerializableExtra("device") as Device).lock_id)
    }

    @Test
    fun aFaceCheckedDeviceFoundBySearchNeedsTheCameraAndPhotos() {
        // ISAUTH is set first, so a face-checked device goes to the face screen, not to identity
        // authentication.
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        val main = home()
        main.click(R.id.iv_search)
        val search = Screens.follow(main)!!
        backend.reply("v4/lockList", Acct.lockList(Acct.device(8, "人脸门", admin = 0, face = 1)))
        search.findViewById<SearchView>(R.id.s_search).setQuery("人脸", true)
        awaitRequest("v4/lockList")
        val row = Screens.row(search.findViewById(R.id.deviceRecyclerView), 0).findViewById<View>(R.id.fl_root)
        row.performClick()
        // First round: camera and photos are asked in this order and denied, which gives a toast
        // and starts nothing.
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), Acct.answerPermissions(search, grant = false))
        assertEquals("拒绝权限，将导致无法进行开锁!", lastToast())
        assertEquals(null, Acct.started(search))

        // Second round: the same row grants both, and the face screen starts with the searched
        // device 8 as its extra.
        row.performClick()
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        Acct.answerPermissions(search, grant = true)
        val next = Acct.started(search)!!
        assertEquals(UserFaceOpenDoorActivty::class.java.name, next.component!!.className)
        assertEquals(8, (next.getSerializableExtra("device") as Device).lock_id)
    }

    @Test
    fun aSearchWithNoResultOffersToAddALock() {
        val main = home()
        main.click(R.id.iv_search)
        val search = Screens.follow(main)!!
        // The search finds no device, so the search screen shows its own empty view, and that view
        // leads to adding a lock.
        search.findViewById<SearchView>(R.id.s_search).setQuery("无", true)
        awaitRequest("v4/lockList")
        val none = search.findViewById<View>(R.id.rl_nodeivce)
        assertTrue(await { none.visibility == View.VISIBLE })
        none.performClick()
        assertEquals(SetLockActivity::class.java.name, Acct.started(search)!!.component!!.className)
    }
}
