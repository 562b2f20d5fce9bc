package com.soltevel.coslock.jobs.open

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

/**
 * The way to the lock screen a person takes (launcher, device list, tap the lock), the screen
 * started the way the list starts it, and the backend's replies the lock screen reads.
 */
object OpenScreens {

    /** One lock of v4/lockList (lock 37, manage 5): [admin] is_admin, [status] manageStatus. */
    fun device(lock: FakeLock, admin: Int = 1, status: Int = 1, bigType: String = "1", online: Int = 0) = """
        {"manage_id":5,"manage_uid":12,"start_time":"0","end_time":"0","is_admin":$admin,"is_face":0,"note":"前门",
         "image":"","create_time":"","lock_type":"9","lock_id":37,"mac_id":"${lock.macId}","bluetooth":"${lock.name}",
         "quantity":0.8,"userCount":1,"manageStatus":$status,"adminName":"张三","password":"","isChecked":"",
         "staff_id":0,"room_category_id":0,"passageway":0,"double_auth":0,"prevent_open":0,
         "AccessControlOnline":$online,"big_lock_type":"$bigType","card_encryption":0,"volume":0,
         "direction_opendoor":0,"firmware_model":""}"""

    fun lockList(device: String) = """{"totalLock":1,"detailManageId":0,"category_list":[],
        "lockList":{"current_page":1,"last_page":1,"data":[$device]}}"""

    /** v2/lock/info as the lock screen reads it ([admin] 1: an admin's lock). */
    fun deviceInfo(lock: FakeLock, gateway: Int, bigType: String, notice: String, lora: Int = 0, quantity: Double = 0.8, admin: Int = 1) = """
        {"lock_id":37,"mac_id":"${lock.macId}","bluetooth":"${lock.name}","quantity":$quantity,"version":"1",
         "lock_type":"9","notice":"$notice","big_lock_type":"$bigType","manage_id":5,"uid":12,"mobile":"13800000000",
         "note":"前门","img":"","is_admin":$admin,"password":"","power_password":1,"card_power":1,
         "is_renew":0,"isShowRenew":0,"room_category_name":"","firmware_version":"1.0","is_update":0,
         "feature_version":1,"lora_id":"","isWifiType":0,"isGatewayType":$gateway,"isLoraType":$lora,"model":"",
         "cover":"","room_desc":"","manage_uid":12}"""

    /** The replies the lock screen asks for when it opens; [status] 1 is not frozen, [lora] 1 a LoRa lock. */
    fun replies(lock: FakeLock, gateway: Int = 0, bigType: String = "1", status: Int = 1, notice: String = "", lora: Int = 0, admin: Int = 1) {
        AppTest.backend.reply("v2/lock/info", deviceInfo(lock, gateway, bigType, notice, lora, admin = admin))
        AppTest.backend.reply("v2/lock/getUserInfoByLockId", """{"status":$status,"parentMobile":"13800000000"}""")
    }

    /** An answer with a server error (errno 1) for [path], encrypted with user 12's key. */
    fun serverError(path: String, message: String) {
        AppTest.backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____12"),
                """{"errno":1,"errmsg":"$message","statusCode":200,"data":null}"""))
    }

    /** From the launcher to the home screen's device list, then a tap on its first lock. */
    fun AppTest.openFromList(device: String): Activity {
        AppTest.backend.reply("app/version", """{"version":88,"down_url":"","is_force":0}""")
        AppTest.backend.reply("v4/lockList", lockList(device))
        val welcome = Screens.launch()
        awaitRequest("app/version")
        val main = Screens.follow(welcome)!!
        awaitRequest("v4/lockList")
        val list = main.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.fl_root).performClick()
        leave(main)
        return Screens.follow(main)!!
    }

    /** The lock screen started as the device list starts it (extra "device"). */
    fun start(device: String): BluetoothActivity = Screens.start(Intent(Screens.app, BluetoothActivity::class.java)
            .putExtra("device", Gson().fromJson(device, Device::class.java))) as BluetoothActivity

    /**
     * Runs [action] and returns what the relay stand-in printed meanwhile ("[relay] 2_37 -> 1":
     * the command a remote open sent and the lock's answer), read from the test's output.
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

    /** Pulls a refresh layout up from its bottom, as a person loads more. */
    fun pullUp(layout: View) {
        val down = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, layout.height - 10f, 0))
        for (i in 1..5) layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10,
                MotionEvent.ACTION_MOVE, x, layout.height - 10f - (layout.height - 20f) * i / 5, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, 10f, 0))
        Screens.idle()
    }

    /** What Android does to a screen another one covers: pause and stop it. */
    fun leave(activity: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
    }

    /** A screen closed for good (back), so it hears no more events of the next test. */
    fun close(activity: Activity) {
        leave(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity)
    }
}
