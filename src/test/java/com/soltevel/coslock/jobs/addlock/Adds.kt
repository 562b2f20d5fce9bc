package com.soltevel.coslock.jobs.addlock

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltevel.coslock.R
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The screens of adding a lock, groups and admin transfer as Android runs them: a screen that opens
 * another is paused and stopped beneath it, and comes back (restart, result, resume) when the other
 * one finishes; plus the backend's side of those screens.
 */
object Adds {

    private val screens = HashMap<Activity, ActivityController<out Activity>>()

    /** Starts the activity of [intent] as Android does (created, started, resumed). */
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        screens[controller.get()] = controller
        return controller.get()
    }

    fun start(cls: Class<out Activity>, vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(Screens.app, cls)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return start(intent)
    }

    /** The screen [from] opened, with [from] paused and stopped beneath it; null when it opened none. */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        cover(from)
        return start(intent)
    }

    /** What Android does to a screen another one covers. */
    fun cover(activity: Activity) {
        val controller = screens[activity]
        if (controller != null) controller.pause().stop() else {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
        }
    }

    /** [callee] has finished: [caller] comes back to the front with the result [callee] set. */
    fun back(caller: Activity, callee: Activity) {
        val result = shadowOf(callee)
        screens[callee]?.pause()
        val controller = screens[caller]!!
        controller.restart()
        shadowOf(caller).receiveResult(callee.intent, result.resultCode, result.resultIntent)
        controller.resume()
        screens[callee]?.stop()?.destroy()
        screens.remove(callee)
        Screens.idle()
    }

    /**
     * [caller] opened a screen for a result (now returned as [asked]) and is covered by it; that
     * screen answers [code] with [data] and [caller] comes back to the front.
     */
    fun result(caller: Activity, code: Int, data: Intent?): Intent {
        val asked = shadowOf(caller).nextStartedActivityForResult.intent
        cover(caller)
        val controller = screens[caller]!!
        controller.restart()
        shadowOf(caller).receiveResult(asked, code, data)
        controller.resume()
        Screens.idle()
        return asked
    }

    /** How many requests went to [path] so far. */
    fun count(path: String) = AppTest.backend.requests().count { it.path == path }

    /** Closes every screen still open, so none hears the next test's events; run before and after each test. */
    fun closeAll() {
        screens.values.forEach {
            try {
                if (!it.get().isDestroyed) it.pause().stop().destroy()
            } catch (e: Exception) {
            }
        }
        screens.clear()
    }

    /** Pulls a refresh layout down from its top, as a person refreshes a list. */
    fun pullDown(view: View) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.width / 2f, 10f, 0))
        for (i in 1..5) view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                view.width / 2f, 10f + (view.height - 20f) * i / 5, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, view.width / 2f, view.height - 10f, 0))
        Screens.idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The JSON the app sent (decrypted). */
    fun sent(request: Backend.Request): JsonObject = JsonParser.parseString(request.data).asJsonObject

    /** The backend refuses [path] with [message] (errno 1), encrypted with user 12's key. */
    fun refuse(path: String, message: String) {
        AppTest.backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____12"),
                """{"errno":1,"errmsg":"$message","statusCode":200,"data":null}"""))
    }

    // ---------------- the backend's side ----------------

    fun category(id: Int, name: String, parent: Int = 0) = """{"room_category_id":$id,"name":"$name","parent_id":$parent,"roomNum":0}"""

    /** Buildings (v4/hotel/parentCategoryList) and floors (v4/hotel/categoryList). */
    fun groups(buildings: List<String>, floors: List<String>) {
        AppTest.backend.reply("v4/hotel/parentCategoryList", buildings.joinToString(",", "[", "]"))
        AppTest.backend.reply("v4/hotel/categoryList", floors.joinToString(",", "[", "]"))
    }

    /** The keys the server hands for making the phone's user the lock's admin (v4/lock/getAesKey). */
    const val ADMIN_KEYS = """[{"k":"04","v":"5f5e1000","l":"6"},{"k":"09","v":"00112233445566778899aabbccddeeff","l":"18"}]"""

    val adminFrame = mapOf("04" to "5f5e1000", "09" to "00112233445566778899aabbccddeeff")

    /** An empty device list for the home screen and the update check that comes before it. */
    fun home() {
        AppTest.backend.reply("app/version", """{"version":88,"down_url":"","is_force":0}""")
        AppTest.backend.reply("v4/lockList", """{"totalLock":0,"detailManageId":0,"category_list":[],
            "lockList":{"current_page":1,"last_page":1,"data":[]}}""")
    }

    const val LIST = R.id.recyclerView
}
