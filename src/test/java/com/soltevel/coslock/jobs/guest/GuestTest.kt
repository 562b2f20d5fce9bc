package com.soltevel.coslock.jobs.guest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.os.Bundle
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Shared by this package's tests: WeChat's side of a payment and the backend's refusals. */
abstract class GuestTest : AppTest() {

    /**
     * EventBus's default bus is a static that outlives each test's program: screens of earlier
     * tests would still get this test's events. Each test starts with the bus a fresh program has.
     */
    @Before
    fun freshEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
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
        val intent = Intent().setClassName(Screens.app, WXPayEntryActivity::class.java.name)
            .putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum(content, sdk, "com.tencent.mm"))
        Screens.start(intent)
        Screens.idle()
    }

    /** The checksum WeChat's side of the SDK puts on its messages (MMessageAct). */
    private fun checksum(content: String, sdk: Int, pkg: String): ByteArray =
        Class.forName("com.tencent.mm.opensdk.channel.a.a")
            .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
            .invoke(null, content, sdk, pkg) as ByteArray

    /** The backend refusing [path] with [errmsg] (errno not success), encrypted with the user's key. */
    fun refuse(path: String, errmsg: String, uid: Int = 12) {
        val json = """{"errno":1,"errmsg":"$errmsg","statusCode":200,"data":null}"""
        backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____$uid"), json))
    }

    /** The camera intent [activity] started for a result, skipping the permission prompts before it; or null. */
    fun nextCamera(activity: Activity): Intent? {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) return started.intent
        }
    }

    /** A photo as the camera app returns it without an output file: a thumbnail in "data". */
    fun cameraReturns(activity: Activity, camera: Intent) {
        val photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 180, 150)) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))
        Screens.idle()
    }

    /** Collects the PayEvents posted while it is registered. */
    class PayEvents {
        val got = ArrayList<PayEvent>()
        @Subscribe
        fun on(event: PayEvent) {
            got.add(event)
        }
        fun <T> during(block: () -> T): T {
            EventBus.getDefault().register(this)
            try { return block() } finally { EventBus.getDefault().unregister(this) }
        }
    }
}
