package com.soltevel.coslock.jobs.cards

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.utils.ByteTool
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/** What the card, fingerprint, face and palm screens' tests share. */
object Cards {

    /** The CPU-card key the app of user [uid] gives card [cardNum] (hex). */
    fun cpuKey(uid: Int, cardNum: String): String =
        ByteTool.bytesToHex(MessageDigest.getInstance("MD5").digest("$uid:${cardNum.uppercase()}".toByteArray())).uppercase()

    /** Swipes a row to the left, as a person opens its menu, and taps menu item [item]. */
    fun swipeMenu(list: RecyclerView, position: Int, item: Int) {
        val row = Screens.row(list, position)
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
        (menu.contentView as ViewGroup).getChildAt(item).performClick()
        Screens.idle()
    }
}
