/*
 * Drives MainCardActivity against the stubbed backend, with NFC switched on through FakeCard,
 * which is tapped while the screen holds the foreground dispatch. A successful write follows a
 * fixed chain of replies that the test queues in advance. getCheckData gives the key and block to
 * read, and sendCardCheck judges what was read. isOut decides whether the card is an outside one,
 * lockCardM1/add returns the block to write, and notify and addCardMark follow. Other tests cover
 * a phone without NFC, NFC turned off, and three cards refused at different stages.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.MainCardActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** An M1 master card (MainCardActivity, 管理凭证 > M1 tab > add): building/floor, time, write by NFC. */
class MainCardTest : AppTest() {

    /**
     * An empty one-page list, used as the lists reply in every test.
     */
    private val empty = """{"data":[],"current_page":1,"last_page":1}"""

    /**
     * Stores the user and turns NFC on before setup(), then waits for the list request made on
     * creation. The controller is returned because tapOn needs it.
     */
    private fun open(): ActivityController<MainCardActivity> {
        storeUser()
        FakeCard.nfcOn()
        backend.reply("v4/lockCardM1/lists", empty)
        val screen = Robolectric.buildActivity(MainCardActivity::class.java, Intent(Screens.app, MainCardActivity::class.java)).setup()
        awaitRequest("v4/lockCardM1/lists")
        return screen
    }

    /** A card issued by the hotel: sector 2 opens with the hotel's key B, its check block 9 holds [count]. */
    private fun hotelCard(id: String, count: String = "00000000000000000000000000000007") = FakeCard(id).apply {
        // The sector key and block 9 match the key and section of the getCheckData reply the tests
        // queue, so these cards can be read. A plain FakeCard cannot.
        keyB(2, "B0B1B2B3B4B5")
        setBlock(9, count)
    }

    /**
     * Opens a picker, waits for its list request, then clicks the given row of tab_recycler.
     */
    private fun MainCardActivity.pick(field: Int, path: String, row: Int) {
        click(field)
        awaitRequest(path)
        Screens.row(findViewById<RecyclerView>(R.id.tab_recycler), row).performClick()
        Screens.idle()
    }

    @Test
    fun aMasterCardForOneFloorIsWrittenAndRegistered() {
        val screen = open()
        val page = screen.get()
        backend.reply("v4/hotel/parentCategoryList", """[{"room_category_id":3,"name":"一号楼","parent_id":0,"roomNum":2}]""")
        backend.reply("v4/hotel/categoryList", """[{"room_category_id":31,"name":"二层","parent_id":3,"roomNum":1},""" +
            """{"room_category_id":41,"name":"大堂","parent_id":4,"roomNum":1}]""")
        // Row 1 of the building picker is the one named 一号楼.
        page.pick(R.id.fl_building, "v4/hotel/parentCategoryList", 1)
        assertEquals("一号楼", page.findViewById<TextView>(R.id.tv_building).text.toString())
        page.click(R.id.fl_floor)
        awaitRequest("v4/hotel/categoryList")
        // The floor list starts with 全部楼层 and keeps only floors whose parent_id is the chosen
        // building (3). 大堂, under parent 4, is left out.
        assertEquals(listOf("全部楼层", "二层"), Screens.rows(page.findViewById(R.id.tab_recycler), R.id.tv_group_name))
        Screens.row(page.findViewById(R.id.tab_recycler), 1).performClick()
        assertEquals("二层", page.findViewById<TextView>(R.id.tv_floor).text.toString())
        page.click(R.id.tv_sure)
        // tv_sure shows the NFC panel. The end time is read from tv_out so it can be compared with
        // the add request.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fl_nfc).visibility)
        val end = Util.String2Integer(page.findViewById<TextView>(R.id.tv_out).text.toString(), 8)

        val card = hotelCard("11223344")
        // The whole chain of replies is queued before the tap, because the tap alone runs it.
        backend.reply("v4/LockCard/getCheckData", """{"key":"B0B1B2B3B4B5","section":9,"syncdata":""}""")
        backend.reply("v4/LockCard/sendCardCheck", """{"status":0}""")
        backend.reply("v4/lockCard/isOut", "\"0\"")
        backend.reply("v4/lockCardM1/add", """{"key":"B0B1B2B3B4B5","section":52,"syncdata":"00000000000000000000000000000001"}""")
        card.tapOn(screen)
        val check = Desk.sent(awaitRequest("v4/LockCard/sendCardCheck"))
        // The sync data sent for checking is block 9 as read from the card.
        assertEquals("00000000000000000000000000000007", check["syncdata"].asString)
        val add = Desk.sent(awaitRequest("v4/lockCardM1/add"))
        assertEquals("11223344", add["card_num"].asString)
        // The request carries card_function 3, the floor's id (31) as manage_id, and a note made
        // of the card number, the building and the floor.
        assertEquals(3, add["card_function"].asInt)
        assertEquals(31, add["manage_id"].asInt)
        assertEquals(end, add["endtime"].asInt)
        assertEquals("11223344-一号楼二层", add["note"].asString)
        // Block 8 now holds the syncdata from the add reply.
        assertEquals("00000000000000000000000000000001", card.block(8))
        assertEquals("11223344", Desk.sent(awaitRequest("v4/lockCardM1/notify"))["card_num"].asString)
        assertEquals("00000000000000000000000000000001", Desk.sent(awaitRequest("v4/LockCard/addCardMark"))["syncdata"].asString)
        assertEquals("添加成功", lastToast())
        assertTrue(page.isFinishing)
    }

    /**
     * FakeCard.nfcOn is not called, so the screen finds no NFC support and only shows a toast.
     */
    @Test
    fun withoutNfcTheScreenSaysSo() {
        storeUser()
        backend.reply("v4/lockCardM1/lists", empty)
        Robolectric.buildActivity(MainCardActivity::class.java, Intent(Screens.app, MainCardActivity::class.java)).setup()
        assertEquals("本设备不支持NFC", lastToast())
    }

    @Test
    fun withNfcOffTheSettingsAreOpened() {
        storeUser()
        backend.reply("v4/lockCardM1/lists", empty)
        FakeCard.nfcOn()
        // The adapter is switched off after nfcOn, so the screen shows a toast and opens the NFC
        // settings.
        shadowOf(NfcAdapter.getDefaultAdapter(Screens.app)).setEnabled(false)
        val page = Robolectric.buildActivity(MainCardActivity::class.java, Intent(Screens.app, MainCardActivity::class.java)).setup().get()
        assertEquals("请在系统设置中先启用NFC功能！", lastToast())
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(page).nextStartedActivity.action)
    }

    @Test
    fun cardsThatAreNotTheHotelsAreRefused() {
        val screen = open()
        val page = screen.get()
        page.click(R.id.tv_sure)
        backend.reply("v4/LockCard/getCheckData", """{"key":"B0B1B2B3B4B5","section":9,"syncdata":""}""")
        // a card the key does not open
        FakeCard("01010101").tapOn(screen)
        // The plain card cannot be opened with the given key, so reading fails after getCheckData
        // and sendCardCheck is never asked.
        awaitRequest("v4/LockCard/getCheckData")
        assertEquals("读卡失败，请重试", lastToast())
        assertNull(backend.last("v4/LockCard/sendCardCheck"))
        // a card whose count the server does not know: the account manager is named
        backend.reply("v4/LockCard/sendCardCheck", """{"status":1}""")
        // Status 1 from the check makes the screen fetch the parent account and put its mobile
        // into the toast.
        backend.reply("v4/user/getParentInfo", """{"parentUid":5,"parentInfo":{"mobile":"13900000000"}}""")
        hotelCard("02020202").tapOn(screen)
        awaitRequest("v4/user/getParentInfo")
        assertEquals("卡片异常，请联系客服经理13900000000", lastToast())
        // an outside card
        backend.reply("v4/LockCard/sendCardCheck", """{"status":0}""")
        // isOut answering "1" marks an outside card. None of the three cards leads to an add
        // request.
        backend.reply("v4/lockCard/isOut", "\"1\"")
        hotelCard("03030303").tapOn(screen)
        awaitRequest("v4/lockCard/isOut")
        assertEquals("外部卡", lastToast())
        assertNull(backend.last("v4/lockCardM1/add"))
    }
}
