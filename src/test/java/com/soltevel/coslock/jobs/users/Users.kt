package com.soltevel.coslock.jobs.users

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

/**
 * Base of this package's tests: what a person does on the users, PIN and card screens (the lock
 * screen's function grid, swipe menus, the sync dialog, WeChat's answer) and what they read there.
 */
abstract class UsersTest : AppTest() {

    private val opened = mutableListOf<Activity>()

    /** EventBus's default bus outlives each test's program: every test starts with a fresh one. */
    @Before
    fun freshEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Screens a test opened are closed (paused, stopped, destroyed) when it ends. */
    @After
    fun closeScreens() {
        opened.reversed().filter { !it.isDestroyed }.forEach { close(it) }
    }

    fun <T : Activity> keep(activity: T): T = activity.also { opened.add(it) }

    /** The screen started with [intent], as Android starts it; closed when the test ends. */
    fun open(intent: Intent): Activity = keep(Screens.start(intent))

    fun open(cls: Class<out Activity>, extras: Bundle): Activity = open(Intent(Screens.app, cls).putExtras(extras))

    /** One lock of the device list (lock 37, manage 5), as the list hands it to the lock screen. */
    fun device(lock: FakeLock, admin: Int = 1, bigType: String = "1", online: Int = 0) = """
        {"manage_id":5,"manage_uid":12,"start_time":"0","end_time":"0","is_admin":$admin,"is_face":0,"note":"前门",
         "image":"","create_time":"","lock_type":"9","lock_id":37,"mac_id":"${lock.macId}","bluetooth":"${lock.name}",
         "quantity":0.8,"userCount":1,"manageStatus":1,"adminName":"张三","password":"","isChecked":"",
         "staff_id":0,"room_category_id":0,"passageway":0,"double_auth":0,"prevent_open":0,
         "AccessControlOnline":$online,"big_lock_type":"$bigType","card_encryption":0,"volume":0,
         "direction_opendoor":0,"firmware_model":""}"""

    fun deviceBean(lock: FakeLock, admin: Int = 1, bigType: String = "1", online: Int = 0): Device =
        Gson().fromJson(device(lock, admin, bigType, online), Device::class.java)

    /**
     * The lock screen of [lock] as the device list opens it, with the server's lock information:
     * [gateway] isGatewayType, [lora] isLoraType; waits until it has asked for its user state.
     */
    fun lockScreen(lock: FakeLock, admin: Int = 1, gateway: Int = 0, lora: Int = 0, bigType: String = "1"): BluetoothActivity {
        backend.reply("v2/lock/info", """
            {"lock_id":37,"mac_id":"${lock.macId}","bluetooth":"${lock.name}","quantity":0.8,"version":"1",
             "lock_type":"9","notice":"","big_lock_type":"$bigType","manage_id":5,"uid":12,"mobile":"13800000000",
             "note":"前门","img":"","is_admin":$admin,"password":"","power_password":1,"card_power":1,
             "is_renew":0,"isShowRenew":0,"room_category_name":"一楼","firmware_version":"1.0","is_update":0,
             "feature_version":1,"lora_id":"","isWifiType":0,"isGatewayType":$gateway,"isLoraType":$lora,"model":"",
             "cover":"","room_desc":"","manage_uid":12}""")
        backend.reply("v2/lock/getUserInfoByLockId", """{"status":1,"parentMobile":"13800000000"}""")
        val screen = keep(Screens.start(Intent(Screens.app, BluetoothActivity::class.java)
            .putExtra("device", deviceBean(lock, admin, bigType))) as BluetoothActivity)
        awaitRequest("v2/lock/getUserInfoByLockId")
        return screen
    }

    /** On the lock screen: the functions tab, then the function named [name]; the screen it opens. */
    fun BluetoothActivity.function(name: Int): Activity {
        click(R.id.fl_function)
        Screens.idle()
        val grid = findViewById<RecyclerView>(R.id.rv_item)
        val names = rows(grid, R.id.tv_name)
        val at = names.indexOf(getString(name))
        check(at >= 0) { "no function ${getString(name)} in $names" }
        row(grid, at).findViewById<View>(R.id.ll_root).performClick()
        leave(this)
        return keep(Screens.follow(this)!!)
    }

    /** The JSON the app sent (decrypted). */
    fun sent(request: Backend.Request): JsonObject = JsonParser.parseString(request.data).asJsonObject

    /** An answer of the backend that refuses, encrypted with user 12's key as the app reads it. */
    fun refuse(path: String, errmsg: String) {
        backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____12"),
            """{"errno":1,"errmsg":"$errmsg","statusCode":200,"data":null}"""))
    }

    /** Forgets the requests seen so far (not the replies), to wait for the next one to a path. */
    fun forgetRequests() = backend.requests().clear()

    /** Swipes a row to the left, as a person opens its menu; the menu's item texts. */
    fun swipe(list: RecyclerView, position: Int): List<String> {
        val row = row(list, position)
        val y = row.top + row.height / 2f
        val x = row.right - 20f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..5) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - list.width / 2f * i / 5, y, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x - list.width / 2f, y, 0))
        Screens.idle()
        val menu = shadowOf(Screens.app).latestPopupWindow!!.contentView as ViewGroup
        return (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() }
    }

    /** Drags [wheel] (the time pickers' wheel) up by [rows] rows, as a person turns it, and lets go. */
    fun spin(wheel: cn.qqtheme.framework.widget.WheelView, rows: Int) {
        val row = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, wheel.textSize,
            wheel.resources.displayMetrics) * wheel.lineSpaceMultiplier
        val t = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 2000f, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10f, 2000f - row / 2, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10f, 2000f - row * rows, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10f, 2000f - row * rows, 0))
        Screens.idle()
    }

    /** Taps item [item] of the swipe menu that is open. */
    fun tapMenu(item: Int) {
        (shadowOf(Screens.app).latestPopupWindow!!.contentView as ViewGroup).getChildAt(item).performClick()
        Screens.idle()
    }

    /** The dialog in front that holds the view [id]. */
    fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** In the sync dialog (layout_dialog_sync) in front, taps the way [id] (tv_ble, tv_gateway, tv_open, tv_wifi). */
    fun chooseSync(id: Int) {
        val dialog = dialogWith(R.id.tv_ble)!!
        check(dialog.findViewById<View>(id).visibility == View.VISIBLE) { "way not offered" }
        dialog.findViewById<View>(id).performClick()
        Screens.idle()
    }

    /**
     * Runs [action] and returns what the relay stand-in printed meanwhile ("[relay] 3_37 -> 1": the
     * command the screen sent and the lock's answer), read from the test's output.
     */
    fun relayHeard(action: () -> Unit): String {
        val old = System.out
        val heard = ByteArrayOutputStream()
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                old.write(b)
                heard.write(b)
            }
        }, true))
        try {
            AppTest.relay
            action()
        } finally {
            System.setOut(old)
        }
        return heard.toString("UTF-8").lines().filter { it.startsWith("[relay]") }.joinToString("\n")
    }

    /** What the backend sends for a prepay order (PayBean, "package" with its "prepay_id=" prefix). */
    val prepay = """{"appId":"wx0app","timeStamp":"1700000000","nonceStr":"n0nce","package":"prepay_id=wx42","signType":"MD5","paySign":"S1GN"}"""

    /**
     * WeChat answering a PayReq: the intent its app sends to the entry activity (a PayResp with the
     * SDK's message checksum), started as Android would start it.
     */
    fun weChatAnswers(errCode: Int, orderId: String = "o1") {
        val resp = PayResp()
        resp.errCode = errCode
        resp.prepayId = "wx42"
        resp.extData = orderId
        val extras = Bundle()
        resp.toBundle(extras)
        val content = "weixin://pay"
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
            .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
            .invoke(null, content, sdk, "com.tencent.mm") as ByteArray
        Screens.start(Intent().setClassName(Screens.app, WXPayEntryActivity::class.java.name)
            .putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum))
        Screens.idle()
    }

    /** What Android does to a screen another one covers: pause and stop it. */
    fun leave(activity: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
    }

    /** A screen closed for good (back): paused, stopped, destroyed. */
    fun close(activity: Activity) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        try {
            instrumentation.callActivityOnPause(activity)
            instrumentation.callActivityOnStop(activity)
        } catch (e: Exception) {
        }
        instrumentation.callActivityOnDestroy(activity)
    }
}
