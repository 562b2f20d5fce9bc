/*
 * Drives the manager-credentials screen under Robolectric against a scripted backend and fake NFC
 * cards, with FakeCpuCard's shadow installed for the CPU-card cases. open() registers all three
 * list replies before the activity is built, because the screen asks for its first list while it
 * starts. tab() forgets earlier requests, so each tab switch waits for a request of its own. The
 * tests check what each tab lists, which screen its add button opens, and how a row is deleted: a
 * PIN by the swipe alone, M1 and CPU cards only after the card that row names is tapped.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CpuCardActivity
import com.soltevel.coslock.activity.MainCardActivity
import com.soltevel.coslock.activity.ManagerCardActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Manager credentials (ManagerCardActivity, Mine > 管理凭证): four tabs, add, delete. */
@Config(shadows = [FakeCpuCard.Shadow::class])
class ManagerCardTest : AppTest() {

    /**
     * One manager list feeds two tabs: the first tab is expected to show only the type 3 entry
     * (card A1B2C3D4) and ll_forever only the type 1 entry (PIN 123456), so the screen splits this
     * reply by type.
     */
    private val passes = """[{"card_num":"A1B2C3D4","fingerprint_num":"","manager_id":1,"password":"","status":1,"type":3},""" +
        """{"card_num":"","fingerprint_num":"","manager_id":2,"password":"123456","status":1,"type":1}]"""
    /**
     * A single M1 page (current_page equals last_page) whose row is shown by its note; its id 5 is
     * what delCard must later send.
     */
    private val m1 = """{"data":[{"id":5,"card_num":"11223344","note":"11223344-全部","end_time":1700000000}],"current_page":1,"last_page":1}"""
    /**
     * The CPU row is expected to show as nickname-card_num, "前台-0A1B2C3D", and lock_num 3 as "3
     * 门锁"; its id 7 is what delCard must send.
     */
    private val cpu = """{"data":[{"id":7,"card_num":"0A1B2C3D","nickname":"前台","lock_num":3,"time":1700000000}],"current_page":1,"last_page":1}"""

    /**
     * Order matters: the user and NFC are set up and the replies registered before setup(), since
     * the list request goes out while the activity is created.
     */
    private fun open(): ActivityController<ManagerCardActivity> {
        storeUser()
        FakeCard.nfcOn()
        backend.reply("v4/lock/managerList", passes)
        backend.reply("v4/lockCardM1/lists", m1)
        backend.reply("v4/lockCardCpu/lists", cpu)
        val screen = Robolectric.buildActivity(ManagerCardActivity::class.java, Intent(Screens.app, ManagerCardActivity::class.java)).setup()
        awaitRequest("v4/lock/managerList")
        return screen
    }

    private fun ManagerCardActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /** Switches to a tab and waits for its list. */
    private fun ManagerCardActivity.tab(id: Int, path: String) {
        // Without this clear, awaitRequest could match the request made when the screen opened,
        // for example the managerList request that ll_forever also sends.
        backend.requests().clear()
        click(id)
        awaitRequest(path)
    }

    @Test
    fun theFourTabsListCardsPinsM1AndCpuCards() {
        val page = open().get()
        assertEquals(listOf("A1B2C3D4"), Screens.rows(page.list(), R.id.tv_name))
        page.tab(R.id.ll_forever, "v4/lock/managerList")
        assertEquals(listOf("123456"), Screens.rows(page.list(), R.id.tv_name))
        page.tab(R.id.ll_single, "v4/lockCardM1/lists")
        assertEquals(listOf("11223344-全部"), Screens.rows(page.list(), R.id.tv_name))
        // The M1 tab asks for its first page.
        assertEquals(1, Desk.sent(backend.last("v4/lockCardM1/lists")!!)["page"].asInt)
        page.tab(R.id.ll_custom, "v4/lockCardCpu/lists")
        assertEquals(listOf("前台-0A1B2C3D"), Screens.rows(page.list(), R.id.tv_name))
        assertEquals("3 门锁", Screens.row(page.list(), 0).findViewById<android.widget.TextView>(R.id.tv_lock_number).text.toString())
    }

    @Test
    fun addOpensTheScreenOfEachTab() {
        val page = open().get()
        page.click(R.id.iv_add)
        val card = shadowOf(page).nextStartedActivity
        assertEquals(UpdatePasswordNoteActivity::class.java.name, card.component!!.className)
        // Both the card tab and the PIN tab open UpdatePasswordNoteActivity; only the type extra,
        // manager_card here and manager_password below, tells them apart.
        assertEquals("manager_card", card.getStringExtra("type"))
        page.tab(R.id.ll_forever, "v4/lock/managerList")
        page.click(R.id.iv_add)
        assertEquals("manager_password", shadowOf(page).nextStartedActivity.getStringExtra("type"))
        page.tab(R.id.ll_single, "v4/lockCardM1/lists")
        page.click(R.id.iv_add)
        assertEquals(MainCardActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        page.tab(R.id.ll_custom, "v4/lockCardCpu/lists")
        page.click(R.id.iv_add)
        assertEquals(CpuCardActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun swipeDeletesAPinAndTheListIsReadAgain() {
        val page = open().get()
        page.tab(R.id.ll_forever, "v4/lock/managerList")
        Desk.refuse(backend, "v4/lock/managerDelete", "删除失败")
        backend.requests().clear()
        Desk.swipeMenu(page.list(), 0)
        // On the ll_forever tab, row 0 is the PIN entry, so the delete carries its manager_id 2.
        assertEquals(2, Desk.sent(awaitRequest("v4/lock/managerDelete"))["manager_id"].asInt)
        assertEquals("删除失败", lastToast())
        // After a refused delete the errmsg is shown as a toast and the list is not read again.
        assertNull(backend.last("v4/lock/managerList"))

        // After the clear only the list reply is registered again, so the second delete goes
        // through and the reload that follows it can be awaited.
        backend.clear()
        backend.reply("v4/lock/managerList", passes)
        Desk.swipeMenu(page.list(), 0)
        awaitRequest("v4/lock/managerDelete")
        awaitRequest("v4/lock/managerList")
    }

    @Test
    fun anM1MasterCardIsDeletedByTappingIt() {
        val screen = open()
        val page = screen.get()
        page.tab(R.id.ll_single, "v4/lockCardM1/lists")
        Desk.swipeMenu(page.list(), 0)
        // Swiping an M1 row does not delete it yet; a dialog waits for the card to be tapped.
        assertEquals(true, Screens.dialog() != null)

        // A card whose number differs from the row's 11223344 is rejected before anything is asked
        // of the server.
        FakeCard("99999999").tapOn(screen)
        assertEquals("卡片错误", lastToast())
        assertNull(backend.last("v4/lockCardM1/readCard"))

        val card = FakeCard("11223344")
        // Block 52 is the first block of sector 13 (13 × 4 blocks on a MIFARE Classic card), so
        // the card's key B for sector 13 guards the block the app rewrites.
        card.keyB(13, "B0B1B2B3B4B5")
        card.setBlock(52, "00000000000000000000000000000041")
        // The readCard reply hands back the same key B the card holds, so the app can open sector
        // 13.
        backend.reply("v4/lockCardM1/readCard", "\"B0B1B2B3B4B5\"")
        backend.requests().clear()
        card.tapOn(screen)
        awaitRequest("v4/lockCardM1/readCard")
        // Expected order: readCard, then addCardMark, then delCard, then a fresh list; the mark
        // carries the block's new content, 00…41 raised to 00…42.
        val mark = Desk.sent(awaitRequest("v4/LockCard/addCardMark"))
        assertEquals("00000000000000000000000000000042", card.block(52))
        assertEquals("11223344", mark["card_num"].asString)
        assertEquals("00000000000000000000000000000042", mark["syncdata"].asString)
        assertEquals(5, Desk.sent(awaitRequest("v4/lockCardM1/delCard"))["id"].asInt)
        awaitRequest("v4/lockCardM1/lists")
    }

    @Test
    fun aCpuCardIsDeletedByTappingIt() {
        val screen = open()
        val page = screen.get()
        page.tab(R.id.ll_custom, "v4/lockCardCpu/lists")
        val card = FakeCpuCard("0A1B2C3D")
        card.key = "00".repeat(16)
        for (f in 1..9) card.files[f] = "AB".repeat(128)
        // The card is set up with lock data in files 1 to 9 before the swipe, so the test can see
        // whether the app clears them.
        Desk.swipeMenu(page.list(), 0)
        // another user's card: the app's key does not open it
        card.tapOn(screen)
        assertEquals("这不是您的卡片", lastToast())
        // The refused card keeps its data: file 9 still holds the 128 bytes of AB.
        assertEquals("AB".repeat(128), card.files[9])
        assertNull(backend.last("v4/lockCardCpu/delCard"))

        // the card this user issued: its lock data is cleared, then the server forgets it
        card.key = Cards.cpuKey(12, "0A1B2C3D")
        backend.requests().clear()
        card.tapOn(screen)
        assertEquals(7, Desk.sent(awaitRequest("v4/lockCardCpu/delCard"))["id"].asInt)
        // All nine files are overwritten with 128 zero bytes each, and the waiting dialog is
        // closed.
        assertEquals((1..9).map { "00".repeat(128) }, (1..9).map { card.files[it] })
        assertEquals(false, Screens.dialog() != null)
        awaitRequest("v4/lockCardCpu/lists")
    }
}
