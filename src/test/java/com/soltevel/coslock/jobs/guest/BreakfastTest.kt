/*
 * Checks the guest's breakfast list: the screen sends the stored user's uid with page 1 and 10 a
 * page, shows each entry's info and used or unused status, shows the no-data mark on an empty
 * list, and toasts the message of a refusal.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BreakfastActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guest's breakfasts (BreakfastActivity, started from the lock's function grid). */
class BreakfastTest : GuestTest() {

    /**
     * Idles first so that pending layout runs and a holder exists at that position.
     */
    private fun row(list: RecyclerView, i: Int): View {
        Screens.idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun browseMyBreakfasts() {
        storeUser()
        backend.reply("v4/lock/breakFastList", """{"data":[
            {"name":"悦来酒店","breakfast_info":"自助早餐 7:00-9:30","hotel_id":3,"is_breakfast":1},
            {"name":"悦来酒店","breakfast_info":"自助早餐 7:00-9:30","hotel_id":3,"is_breakfast":2}],"current_page":1,"last_page":1}""")
        val screen = Screens.start(Intent(Screens.app, BreakfastActivity::class.java))
        // The body is compared as an exact string, so both field order and values matter.
        assertEquals("""{"uid":12,"page":1,"pageSize":10}""", awaitRequest("v4/lock/breakFastList").data)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("自助早餐 7:00-9:30", row(list, 0).findViewById<TextView>(R.id.tv_desc).text.toString())
        // is_breakfast 1 shows as unused and 2 as used.
        assertEquals("未使用", row(list, 0).findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("已使用", row(list, 1).findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.fl_no_data).visibility)
    }

    @Test
    fun noBreakfastsOrRefused() {
        storeUser()
        backend.reply("v4/lock/breakFastList", """{"data":[],"current_page":1,"last_page":1}""")
        val screen = Screens.start(Intent(Screens.app, BreakfastActivity::class.java))
        awaitRequest("v4/lock/breakFastList")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fl_no_data).visibility)
        // The refusal's message is awaited, since it arrives after the screen starts.
        refuse("v4/lock/breakFastList", "未入住酒店")
        Screens.start(Intent(Screens.app, BreakfastActivity::class.java))
        assertTrue(await { lastToast() == "未入住酒店" })
    }
}
