package com.soltevel.coslock.jobs.settings

import android.app.Activity
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.soltevel.coslock.activity.LockSettingActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Shared by this package's tests: the lock settings screen as the lock screen opens it, refusals, closing screens. */
abstract class SetTest : AppTest() {

    private val opened = ArrayList<Activity>()

    private var files: HttpServer? = null

    /** A file server on this machine (a firmware or picture host): [path] answers [body] (404 when null). */
    fun serve(path: String, body: ByteArray?): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { files = it }
        server.createContext("/") { ex ->
            if (body == null || ex.requestURI.path != path) ex.sendResponseHeaders(404, -1)
            else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
            ex.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}$path"
    }

    /** Screens still open at the end are paused, stopped and destroyed, as a back press does. */
    @After
    fun closeScreens() {
        files?.stop(0)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        for (screen in opened.reversed()) {
            if (screen.isDestroyed) continue
            instrumentation.callActivityOnPause(screen)
            instrumentation.callActivityOnStop(screen)
            instrumentation.callActivityOnDestroy(screen)
        }
    }

    /** Starts [intent]'s screen and keeps it for closing. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return (Screens.start(intent) as T).also { opened.add(it) }
    }

    /** Follows the screen [from] started and keeps it for closing. */
    fun <T : Activity> next(from: Activity): T {
        @Suppress("UNCHECKED_CAST")
        return (Screens.follow(from) as T).also { opened.add(it) }
    }

    /** What Android does to a screen another one covers: pause and stop it. */
    fun leave(screen: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen)
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen)
    }

    /** Hands [child]'s result back to [parent], as Android does when [child] finishes. */
    fun answer(parent: Activity, child: Activity) {
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        Screens.idle()
    }

    /** ASCII text as the lock's hex. */
    fun hex(text: String) = text.toByteArray(Charsets.US_ASCII).joinToString("") { "%02x".format(it) }

    /** The backend refusing [path] with [errmsg] (errno not success), encrypted with user 12's key. */
    fun refuse(path: String, errmsg: String) {
        backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____12"), """{"errno":1,"errmsg":"$errmsg","statusCode":200,"data":null}"""))
    }

    /** The JSON the app sent in the last request to [path]. */
    fun sent(path: String) = JSONObject(awaitRequest(path).data)

    /** The settings screen's extras as BluetoothActivity.setClick puts them (lock 37, manage 5). */
    fun settingsIntent(lock: FakeLock, admin: Int = 1, ladder: Int = 0, access: Int = 0, lora: String = "",
                       version: String = "1.0", model: String = ""): Intent =
        Intent(Screens.app, LockSettingActivity::class.java)
            .putExtra("mac_id", lock.macId).putExtra("pwd", "").putExtra("is_admin", admin).putExtra("pass", 0)
            .putExtra("bluetooth", lock.name).putExtra("note", "前门").putExtra("notice", "").putExtra("img", "")
            .putExtra("room_category_name", "").putExtra("mobile", "13800000000").putExtra("manage_id", 5)
            .putExtra("cover", "").putExtra("desc", "").putExtra("version", version).putExtra("lock_id", 37)
            .putExtra("islora", "0").putExtra("lora", lora).putExtra("isAccessControl", access)
            .putExtra("isLadder", ladder).putExtra("model", model)

    /** v2/lock/info as the settings screen reads it (a Device): the settings the server keeps. */
    fun settings(passageway: Int = 0, prevent: Int = 0, card: Int = 0, volume: Int = 3, direction: Int = 0) =
        """{"lock_id":37,"passageway":$passageway,"prevent_open":$prevent,"double_auth":0,"card_encryption":$card,
            "volume":$volume,"direction_opendoor":$direction}"""
}
