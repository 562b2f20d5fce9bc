package com.soltevel.coslock.jobs.gateway

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import org.robolectric.Shadows.shadowOf

/** What a person does on the gateway, LoRa, Wi-Fi and record screens, and what they read there. */
object Gw {

    /** Home, then the mine tab, then a row of its menu; returns the screen that row opens. */
    fun fromMineMenu(row: Int): Activity {
        val main = Screens.start(Intent(Screens.app, MainActivity::class.java))
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.rl_mime).performClick()
        Screens.idle()
        main.findViewById<View>(row).performClick()
        return Screens.follow(main)!!
    }

    /** The JSON the app sent (decrypted). */
    fun sent(request: Backend.Request): JsonObject = JsonParser.parseString(request.data).asJsonObject

    /** An answer of the backend that refuses, encrypted with the user's key as the app reads it. */
    fun refuse(backend: Backend, path: String, errmsg: String, statusCode: Int = 200, uid: Int = 12) {
        val json = """{"errno":1,"errmsg":"$errmsg","statusCode":$statusCode,"data":null}"""
        backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____$uid"), json))
    }

    /** Forgets the requests seen so far (not the replies), to wait for the next one to a path. */
    fun forgetRequests(backend: Backend) = backend.requests().clear()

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
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y1, 0))
        Screens.idle()
    }

    /** A screen closed for good (back): paused, stopped, destroyed, so it hears no later events. */
    fun close(activity: Activity) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnStop(activity)
        instrumentation.callActivityOnDestroy(activity)
    }

    /** The hex the app writes for [text] (ASCII), lower case. */
    fun hex(text: String) = text.toByteArray(Charsets.US_ASCII).joinToString("") { "%02x".format(it) }

    /** Hands the result [child] set back to [parent], as Android does when the child finishes. */
    fun answer(parent: Activity, child: Activity) {
        val result = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, result.resultCode, result.resultIntent)
        Screens.idle()
    }
}

