package com.soltevel.coslock.jobs.account

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What a person (and WeChat) does on the account and home screens, and what they read there. */
object Acct {

    val userKey: String get() = Util.encodeMd5("____12")

    /** A user as the login, bind and profile replies give it. */
    fun user(mobile: String = "13800000000", nickname: String = "张三", more: String = "") =
        """{"uid":"12","mobile":"$mobile","nickname":"$nickname","user_name":"","token":"t0k3n","open_id":"",
           "avatar":"","des_key":"","email":"","union_id":"u1","sex":0$more}"""

    fun device(id: Int, note: String, admin: Int = 1, status: Int = 1, face: Int = 0) =
        """{"manage_id":${id + 100},"lock_id":$id,"note":"$note","bluetooth":"LOCK$id","mac_id":"AA:BB:CC:DD:EE:$id",
           "is_admin":$admin,"manageStatus":$status,"is_face":$face,"quantity":0.8,"big_lock_type":"1",
           "start_time":"","end_time":"","image":""}"""

    /** The v4/lockList reply: one page of devices. */
    fun lockList(vararg devices: String, page: Int = 1, last: Int = 1) =
        """{"totalLock":${devices.size},"detailManageId":0,"lockList":{"data":[${devices.joinToString(",")}],
           "current_page":$page,"last_page":$last},"category_list":[]}"""

    /** The backend refuses a request with [errmsg], encrypted with [key] as the presenter reads it. */
    fun refuse(backend: Backend, path: String, errmsg: String, key: String = userKey) {
        val json = """{"errno":1,"errmsg":"$errmsg","statusCode":200,"data":null}"""
        backend.rawReply(path, DesCbcUtil.encode(key, json))
    }

    fun refuseLogin(backend: Backend, path: String, errmsg: String) = refuse(backend, path, errmsg, Constants.LOGIN_DECODE_KEY)

    /** The JSON the app sent (decrypted). */
    fun sent(request: Backend.Request): JsonObject = JsonParser.parseString(request.data).asJsonObject

    fun toasted(text: String) = ShadowToast.showedToast(text)

    /** The activity started last (and not yet looked at); null when none. */
    fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Every activity started and not yet looked at, in the order they were started. */
    fun allStarted(): List<Intent> = generateSequence { shadowOf(Screens.app).nextStartedActivity }.toList().reversed()

    /** The person answers the system's permission dialog that [screen] opened through AndPermission. */
    fun answerPermissions(screen: Activity, grant: Boolean): List<String> {
        val asked = shadowOf(screen).lastRequestedPermission.requestedPermissions
        started(screen) // the system's dialog
        if (grant) shadowOf(Screens.app).grantPermissions(*asked)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        (screen as FragmentActivity).supportFragmentManager.findFragmentByTag("com.yanzhenjie.permission.PermissionFragment")!!
            .onRequestPermissionsResult(1, asked, IntArray(asked.size) { result })
        Screens.idle()
        return asked.toList()
    }

    // ---------------- WeChat's side ----------------

    /** WeChat installed on the phone, as the SDK checks it: the package with WeChat's certificate. */
    fun installWeChat() {
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(field.get(null) as String))
        shadowOf(Screens.app.packageManager).installPackage(info)
    }

    /** The intent WeChat sends back to the app's WXEntryActivity with [resp], as the SDK hands it. */
    fun fromWeChat(resp: BaseResp): Intent {
        val bundle = Bundle()
        resp.toBundle(bundle)
        val content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
        val sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT
        return Intent().setClassName(Screens.app, "com.soltevel.coslock.wxapi.WXEntryActivity")
            .putExtras(bundle)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    // ---------------- lists ----------------

    /** Swipes a row to the left, as a person opens its menu, and taps the menu's first item. */
    fun swipeMenu(list: RecyclerView, position: Int) {
        val row = row(list, position)
        val y = row.top + row.height / 2f
        val x = list.width - 20f
        drag(list, x, y, x - list.width / 2f, y)
        Screens.idle()
        val menu = shadowOf(Screens.app).latestPopupWindow!!
        (menu.contentView as ViewGroup).getChildAt(0).performClick()
        Screens.idle()
    }

    /** Pulls a refresh layout down from its top, as a person refreshes a list. */
    fun pullDown(layout: View) = drag(layout, layout.width / 2f, 10f, layout.width / 2f, layout.height - 10f)

    /** Pulls a refresh layout up from its bottom, as a person loads more. */
    fun pullUp(layout: View) = drag(layout, layout.width / 2f, layout.height - 10f, layout.width / 2f, 10f)

    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..5) {
            val x = x0 + (x1 - x0) * i / 5
            val y = y0 + (y1 - y0) * i / 5
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120L, MotionEvent.ACTION_UP, x1, y1, 0))
        Screens.idle()
    }
}
