/*
 * Drives the lock screen (BluetoothActivity) through its open, functions and records tabs against
 * a scripted backend, and checks what it shows, the requests it sends and the screens it starts.
 * Each test stores a user, queues the replies the screen will read, and opens the screen through
 * open(). open() waits for the screen's first status request before any view is touched. The
 * screen it opened is kept in a field and closed after every test.
 */
package com.soltevel.coslock.jobs.open

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AuthorityManageActivity
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.activity.LockSettingActivity
import com.soltevel.coslock.activity.WxBindActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The lock screen's information, its functions tab and its records tab. */
class LockTabsTest : AppTest() {

    /**
     * Set only by open(). It stays null if a test fails before opening, and then closeScreen does
     * nothing.
     */
    private var screen: Activity? = null

    @After
    fun closeScreen() {
        // Pauses, stops and destroys the screen, so it handles no events during the next test.
        screen?.let { OpenScreens.close(it) }
    }

    /**
     * Queues the v2/lock/info and getUserInfoByLockId replies and then starts the screen with the
     * device extra, as the device list does. It returns only after the status request has been
     * sent. status goes into the getUserInfoByLockId reply, where 1 means not frozen and 0 frozen.
     */
    private fun open(lock: FakeLock, status: Int = 1, notice: String = "退房请按前台"): BluetoothActivity {
        OpenScreens.replies(lock, status = status, notice = notice)
        val bluetooth = OpenScreens.start(OpenScreens.device(lock))
        screen = bluetooth
        // Waiting here means the screen has already asked for the lock's status, which decides
        // whether the functions tab opens.
        awaitRequest("v2/lock/getUserInfoByLockId")
        return bluetooth
    }

    /**
     * The !! fails the test if the row at that position is not laid out.
     * findViewHolderForAdapterPosition returns null for -1 too.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun showsBatteryAndANoticeThatOpensWhole() {
        storeUser()
        val bluetooth = open(FakeLock(), notice = "退房请按前台\\n早餐七点\\n泳池九点\\n停车免费\\n请勿吸烟")
        // The default deviceInfo quantity of 0.8 is shown as "80%".
        assertEquals("80%", bluetooth.findViewById<TextView>(R.id.tv_bat).text.toString())
        val notice = bluetooth.findViewById<TextView>(R.id.tv_notice)
        assertEquals(View.VISIBLE, bluetooth.findViewById<View>(R.id.ll_sound).visibility)
        // The notice has five lines but its view is capped at three, so only the dialog shows all
        // of it.
        assertEquals(3, notice.maxLines)

        notice.performClick()
        val whole = Screens.dialog()!!.findViewById<TextView>(R.id.tv_notice)
        assertEquals("退房请按前台\n早餐七点\n泳池九点\n停车免费\n请勿吸烟", whole.text.toString())
        Screens.dialog()!!.findViewById<View>(R.id.iv_close).performClick()
        // iv_close dismisses the dialog, so no dialog is left showing.
        assertNull(Screens.dialog())
    }

    @Test
    fun refreshAsksTheServerToUpdateTheLock() {
        storeUser()
        val bluetooth = open(FakeLock())
        val refresh = bluetooth.findViewById<ImageView>(R.id.iv_refresh)
        // The icon starts as refresh. After the click and the update request it is expected to be
        // refresh_r.
        assertEquals(R.mipmap.refresh, shadowOf(refresh.drawable).createdFromResId)

        refresh.performClick()
        val sent = JSONObject(awaitRequest("v4//lock/lockUpdate").data)
        // lock_id 37 is the id in OpenScreens.device and deviceInfo.
        assertEquals(37, sent.getInt("lock_id"))
        assertEquals(1, sent.getInt("is_update"))
        assertEquals(R.mipmap.refresh_r, shadowOf(refresh.drawable).createdFromResId)
    }

    @Test
    fun functionsTabOpensTheLockSettings() {
        storeUser()
        val bluetooth = open(FakeLock())
        bluetooth.click(R.id.fl_function)
        Screens.idle()
        val grid = bluetooth.findViewById<RecyclerView>(R.id.rv_item)
        // Reads the label of every cell in the grid, so the settings cell is found by its text and
        // not by a fixed position. If lock_set were missing, indexOf would give -1 and row() would
        // fail.
        val names = (0 until grid.adapter!!.itemCount).map { grid.row(it).findViewById<TextView>(R.id.tv_name).text.toString() }
        grid.row(names.indexOf(bluetooth.getString(R.string.lock_set))).findViewById<View>(R.id.ll_root).performClick()

        val next = shadowOf(bluetooth).nextStartedActivity
        // The extras come from the device: lock 37, the default FakeLock's MAC and the admin flag
        // 1.
        assertEquals(LockSettingActivity::class.java.name, next.component!!.className)
        assertEquals(37, next.getIntExtra("lock_id", 0))
        assertEquals("AA:BB:CC:DD:EE:FF", next.getStringExtra("mac_id"))
        assertEquals(1, next.getIntExtra("is_admin", 0))
        // back on the open tab, the lock's battery is shown again
        bluetooth.click(R.id.fl_open)
        Screens.idle()
        assertEquals("80%", bluetooth.findViewById<TextView>(R.id.tv_bat).text.toString())
    }

    @Test
    fun frozenLockKeepsTheFunctionsClosed() {
        storeUser()
        // Status 0 marks the lock as frozen.
        val bluetooth = open(FakeLock(), status = 0)
        bluetooth.click(R.id.fl_function)
        Screens.idle()
        // The toast joins freeze2 with parentMobile from the getUserInfoByLockId reply.
        assertEquals(bluetooth.getString(R.string.freeze2) + " 13800000000", lastToast())
        // The functions grid is never inflated on a frozen lock.
        assertNull(bluetooth.findViewById<RecyclerView>(R.id.rv_item))
    }

    @Test
    fun recordsTabListsDeletesAndOpensAUsersRights() {
        storeUser()
        // Two records of lock 37: h1 belongs to manage 8 and h2 to manage 9.
        backend.reply("v4/lock/openHistory", """{"current_page":1,"last_page":1,"data":[
            {"lock_id":37,"nickname":"李四","avatar":"","create_time":"2024-05-01 08:00","status":1,"open_type":"1",
             "adminname":"","manage_id":8,"remarks":"","value":"","history_id":"h1","is_coercion":0},
            {"lock_id":37,"nickname":"王五","avatar":"","create_time":"2024-05-01 09:00","status":1,"open_type":"3",
             "adminname":"","manage_id":9,"remarks":"","value":"","history_id":"h2","is_coercion":0}]}""")
        // Used only later, when the remaining row is tapped to open that user's rights.
        backend.reply("v2/manage/userInfo", """{"manage_id":8,"uid":13,"nickname":"李四","is_admin":0,"mobile_password_power":1}""")
        val bluetooth = open(FakeLock())
        bluetooth.click(R.id.fl_record)
        // Switching to the records tab is what sends the first openHistory request.
        awaitRequest("v4/lock/openHistory")
        val list = bluetooth.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("李四", list.row(0).findViewById<TextView>(R.id.tv_name).text.toString())

        val row = list.row(1)
        val now = SystemClock.uptimeMillis()
        // A DOWN event with no UP at the centre of row 1, in the list's coordinates. Advancing the
        // main looper one second past it lets the long press fire and show the row's popup menu.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.width / 2f, row.top + row.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val menu = shadowOf(Screens.app).latestPopupWindow.contentView as ViewGroup
        // The first menu entry deletes. The request names h2, the record of the pressed row, and
        // the list goes from 2 rows to 1.
        menu.getChildAt(0).performClick()
        assertEquals("h2", JSONObject(awaitRequest("v4/lock/deleteOpenHistory").data).getString("history_id"))
        assertEquals(1, list.adapter!!.itemCount)

        // After the delete, position 0 is the manage 8 record. Tapping it sends userInfo for
        // manage 8, then starts AuthorityManageActivity with id 37 and mId 8.
        list.row(0).findViewById<View>(R.id.rl_main).performClick()
        assertEquals(8, JSONObject(awaitRequest("v2/manage/userInfo").data).getInt("manage_id"))
        val next = shadowOf(bluetooth).nextStartedActivity
        assertEquals(AuthorityManageActivity::class.java.name, next.component!!.className)
        assertEquals(37, next.getIntExtra("id", 0))
        assertEquals(8, next.getIntExtra("mId", 0))
    }

    @Test
    @Config(qualifiers = "+zh")
    fun recordsTabLoadsMoreAndOffersWeChatNotices() {
        storeUser()
        val row = """{"lock_id":37,"nickname":"李四","avatar":"","create_time":"2024-05-01 08:00","status":1,"open_type":"1",
             "adminname":"","manage_id":8,"remarks":"","value":"","history_id":"h1","is_coercion":0}"""
        // last_page 2 lets a second page be loaded. The same one-row reply serves both pages, so
        // two rows follow the pull-up.
        backend.reply("v4/lock/openHistory", """{"current_page":1,"last_page":2,"data":[$row]}""")
        val bluetooth = open(FakeLock())
        bluetooth.click(R.id.fl_record)
        assertEquals(1, JSONObject(awaitRequest("v4/lock/openHistory").data).getInt("page"))
        // Clears the recorded requests, so the page-1 request is no longer among them when the
        // page-2 request is awaited.
        backend.requests().clear()

        // Drags from near the bottom of the refresh layout to near its top in five moves, then
        // idles the looper.
        OpenScreens.pullUp(bluetooth.findViewById(R.id.smartRefresh))
        assertEquals(2, JSONObject(awaitRequest("v4/lock/openHistory").data).getInt("page"))
        assertEquals(2, bluetooth.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        assertEquals(View.VISIBLE, bluetooth.findViewById<View>(R.id.fl_wx).visibility)
        bluetooth.click(R.id.fl_wx)
        assertEquals(WxBindActivity::class.java.name, shadowOf(bluetooth).nextStartedActivity.component!!.className)
    }
}
