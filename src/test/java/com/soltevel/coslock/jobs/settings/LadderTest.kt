/*
 * Checks the elevator floor list: floors() opens it for lock 37 with a two-floor reply in which
 * floor 81 is on with text 1F and floor 82 is off with no text. Tapping a floor's checkbox posts
 * updateLockFloorStatus with the opposite status and swaps its icon. Tapping a floor's name opens
 * LadderInterfaceSetActivity, whose answer is played back to the list so that it saves and shows
 * the new name.
 */
package com.soltevel.coslock.jobs.settings

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.LadderInterfaceSetActivity
import com.soltevel.coslock.activity.LadderSetActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The elevator's floors (LadderSetActivity, opened by the settings of a ladder with the lock id as "id"). */
class LadderTest : SetTest() {

    /**
     * status arrives as a string: "1" shows the filled check and "0" the empty one.
     */
    private val floorsReply = """[{"id":81,"lock_id":37,"number":1,"text":"1F","status":"1"},
        {"id":82,"lock_id":37,"number":2,"text":"","status":"0"}]"""

    private fun floors(): LadderSetActivity {
        storeUser()
        backend.reply("v4/Lock/getFloorList", floorsReply)
        val screen = open<LadderSetActivity>(Intent(Screens.app, LadderSetActivity::class.java).putExtra("id", 37))
        assertEquals(37, sent("v4/Lock/getFloorList").getInt("lock_id"))
        return screen
    }

    /**
     * Returns the RecyclerView's item view at that position, so lookups run on the bound row.
     */
    private fun LadderSetActivity.floor(position: Int) = row(findViewById<RecyclerView>(R.id.rv_ladder), position)

    @Test
    fun aFloorIsSwitchedOnAndOff() {
        val screen = floors()
        assertEquals("接口1", screen.floor(0).findViewById<TextView>(R.id.tv_interface).text.toString())
        assertEquals("1F", screen.floor(0).findViewById<TextView>(R.id.tv_name).text.toString())
        screen.floor(1).findViewById<ImageView>(R.id.iv_cb).performClick()
        val on = sent("v4/Lock/updateLockFloorStatus")
        // Floor 82 starts at "0", so the first tap asks for status 1 on id 82.
        assertEquals(listOf(82, 1), listOf(on.getInt("id"), on.getInt("status")))
        assertEquals(R.drawable.check_circle_fill, shadowOf(screen.floor(1).findViewById<ImageView>(R.id.iv_cb).drawable).createdFromResId)
        // switched on, the next tap switches it off
        backend.requests().clear()
        screen.floor(1).findViewById<ImageView>(R.id.iv_cb).performClick()
        assertEquals(0, sent("v4/Lock/updateLockFloorStatus").getInt("status"))
        assertEquals(R.drawable.check_circle, shadowOf(screen.floor(1).findViewById<ImageView>(R.id.iv_cb).drawable).createdFromResId)
    }

    @Test
    fun aFloorIsRenamedButNotLeftEmpty() {
        val screen = floors()
        screen.floor(1).findViewById<TextView>(R.id.tv_name).performClick()
        val edit = next<LadderInterfaceSetActivity>(screen)
        assertEquals("接口2", edit.findViewById<TextView>(R.id.tv_interface).text.toString())
        // An empty name is refused with the length toast and the editor stays open.
        edit.type(R.id.et_name, "")
        edit.click(R.id.tv_sure)
        assertEquals("楼层名称长度请限制在1-2位", lastToast())
        assertTrue(!edit.isFinishing)
        edit.type(R.id.et_name, "2F")
        edit.click(R.id.tv_sure)
        assertTrue(edit.isFinishing)
        // Plays the editor's result back to the list, which then posts updateFloorText for floor
        // 82.
        answer(screen, edit)
        val renamed = sent("v4/Lock/updateFloorText")
        assertEquals(listOf("82", "2F"), listOf(renamed.getString("id"), renamed.getString("text")))
        // The row shows the new name without the list being fetched again.
        assertEquals("2F", screen.floor(1).findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
