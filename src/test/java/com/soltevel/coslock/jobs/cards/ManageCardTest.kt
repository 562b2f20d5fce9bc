/*
 * Tests the general-card list and the write chain, starting each screen directly with Robolectric
 * and following the intents between them. The time screen passes its end time to the lock picker.
 * The picker refuses to go on with no lock checked, and otherwise passes the time and the lock ids
 * on. The NFC screen then asks the server for encryption data, the blocks to write and a decode
 * key, and the test checks what ended up in the card's blocks.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.ManageCardActivity
import com.soltevel.coslock.activity.ManageCardAddActivity
import com.soltevel.coslock.activity.ManageCardNFCActivity
import com.soltevel.coslock.activity.ManageCardTimeActivity2
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * General cards (ManageCardActivity, started by the hotel tools that are never shown) and the chain
 * nothing starts: end time (ManageCardTimeActivity2), locks (ManageCardAddActivity), write (ManageCardNFCActivity).
 */
class ManageCardTest : AppTest() {

    /**
     * Expected content of block 7 after the write. It equals the syncdata that the
     * generalCardEncryption reply hands out.
     */
    private val locked = "A0A1A2A3A4A5FF078069B0B1B2B3B4B5"

    /**
     * One lock row as JSON. manage_id is lock_id plus 100, and the note is what the row shows as
     * its name.
     */
    private fun lock(id: Int, note: String) =
        """{"manage_id":${id + 100},"lock_id":$id,"note":"$note","bluetooth":"COS$id","mac_id":"MAC$id","is_admin":1,""" +
            """"lock_type":"09","room_category_id":0,"isChecked":""}"""

    @Test
    fun generalCardsAreListed() {
        storeUser()
        UserPreference.putString(UserPreference.NICKNAME, "张经理")
        backend.reply("v4/generalList", """{"data":[{"end_time":"2026-12-31 12:00","num":3}],"current_page":1,"last_page":1}""")
        val page = Robolectric.buildActivity(ManageCardActivity::class.java, Intent(Screens.app, ManageCardActivity::class.java)).setup().get()
        awaitRequest("v4/generalList")
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("2026-12-31 12:00前有效"), Screens.rows(list, R.id.tv_name))
        assertEquals("3权限", Screens.row(list, 0).findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals("张经理", Screens.row(list, 0).findViewById<TextView>(R.id.tv_note).text.toString())
    }

    @Test
    fun aGeneralCardIsGivenItsLocksAndWritten() {
        storeUser()
        FakeCard.nfcOn()
        val time = Robolectric.buildActivity(ManageCardTimeActivity2::class.java, Intent(Screens.app, ManageCardTimeActivity2::class.java)).setup().get()
        val end = time.findViewById<TextView>(R.id.tv_time).text.toString()
        time.click(R.id.tv_next)
        backend.reply("v4/myManageLockList", """{"totalLock":2,"detailManageId":0,"lockList":{"data":[${lock(1, "8101")},${lock(2, "8102")}],""" +
            """"current_page":1,"last_page":1},"category_list":[]}""")
        // Screens.follow returns the activity that tv_next started. The lock list reply was queued
        // before following, because the picker requests the list when it opens.
        val add = Screens.follow(time) as ManageCardAddActivity
        awaitRequest("v4/myManageLockList")
        val list = add.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("8101", "8102"), Screens.rows(list, R.id.tv_name))
        add.click(R.id.tv_next)
        // With nothing checked there is only a toast, and no activity starts.
        assertEquals(add.getString(R.string.select_at_least_one_device), lastToast())
        assertNull(shadowOf(add).peekNextStartedActivity())
        // Checks both rows, so the lock extra becomes "1,2" from their lock_ids.
        for (row in 0..1) Screens.row(list, row).findViewById<android.view.View>(R.id.iv_cb).performClick()
        add.click(R.id.tv_next)
        val next = shadowOf(add).nextStartedActivity
        // The end time is passed on with "/" replaced by "-".
        assertEquals(listOf(end.replace("/", "-"), "1,2"), listOf("time", "lock").map { next.getStringExtra(it) })

        // Built from the intent the picker started, so it carries the same time and lock extras.
        val screen = Robolectric.buildActivity(ManageCardNFCActivity::class.java, next).setup()
        val card = FakeCard("11223344")
        backend.reply("v4/generalCardEncryption", """{"key":"FFFFFFFFFFFF","mobile_section":0,"mobile_syncdata":"","section":7,"syncdata":"$locked"}""")
        // generalAdd answers with the data for blocks 4 and 5. All three replies are queued before
        // the tap.
        backend.reply("v4/generalAdd", """[{"key":"","section":4,"syncdata":"${"11".repeat(16)}"},{"key":"","section":5,"syncdata":"${"22".repeat(16)}"}]""")
        backend.reply("v4/generalCardDecode", """{"key":"B0B1B2B3B4B5","mobile_section":0,"mobile_syncdata":"","section":7,"syncdata":""}""")
        card.tapOn(screen)
        val sent = Desk.sent(awaitRequest("v4/generalAdd"))
        assertEquals(listOf(end.replace("/", "-"), "11223344", "1,2"), listOf("end_time", "card_num", "lock_ids").map { sent[it].asString })
        awaitRequest("v4/generalCardDecode")
        assertEquals(locked, card.block(7))
        // Expected values are upper-cased, because that is the form in which block() returns the
        // written data.
        assertEquals(listOf("11".repeat(16), "22".repeat(16)).map { it.uppercase() }, listOf(card.block(4), card.block(5)))
    }
}
