package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.Util
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a person does on the front-desk screens, and what they read there. */
object Desk {

    /** The JSON the app sent (decrypted). */
    fun sent(request: Backend.Request): JsonObject = JsonParser.parseString(request.data).asJsonObject

    /**
     * An answer of the backend that refuses, encrypted with the user's key as the app reads it;
     * [data] is null where the presenter reads an object.
     */
    fun refuse(backend: Backend, path: String, errmsg: String, uid: Int = 12, data: String = "\"\"") {
        val json = """{"errno":1,"errmsg":"$errmsg","statusCode":200,"data":$data}"""
        backend.rawReply(path, DesCbcUtil.encode(Util.encodeMd5("____$uid"), json))
    }

    /** A room of the room lists (RoomInfoBean) as the backend sends it. */
    fun room(lock: Int, name: String, category: Int = 0, categoryName: String = "", status: Int = 1,
             guests: Int = 0, breakfast: Int = 0) =
        """{"manage_id":${lock + 100},"manage_uid":7,"lock_id":$lock,"mac_id":"MAC$lock","bluetooth":"COS$lock",""" +
            """"note":"$name","room_category_id":$category,"roomCategoryName":"$categoryName",""" +
            """"room_status":$status,"passengerNum":$guests,"is_breakfast":$breakfast}"""

    /** A guest (UserInfo) as the backend lists the people of a room. */
    fun guest(uid: Int, name: String, mobile: String, from: Int = 1700000000, to: Int = 1700086400) =
        """{"uid":"$uid","nickname":"$name","mobile":"$mobile","avatar":"","start_time":"$from","end_time":"$to",""" +
            """"manage_id":${uid + 500},"mac_id":"MAC1","roomNumber":"8101"}"""

    /** Picks a day and then a time in the date and time dialogs the screens' time fields open. */
    fun pickTime(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        Screens.idle()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month - 1, day)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    /** Swipes a row to the left, as a person opens its menu, and taps the menu's first item. */
    fun swipeMenu(list: RecyclerView, position: Int) {
        val row = row(list, position)
        val y = row.top + row.height / 2f
        val x = list.width - 20f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..5) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - list.width / 10f * i, y, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x - list.width / 2f, y, 0))
        Screens.idle()
        val menu = shadowOf(Screens.app).latestPopupWindow!!
        (menu.contentView as ViewGroup).getChildAt(0).performClick()
        Screens.idle()
    }

    /** Hands the result [child] set back to [parent], as Android does when the child finishes. */
    fun answer(parent: Activity, child: Activity) {
        val result = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, result.resultCode, result.resultIntent)
        Screens.idle()
    }

    /** The screens' own time text (format 8) of a moment given in Unix seconds. */
    fun text(seconds: Int) = Util.Integer2String(seconds, 8)
}
