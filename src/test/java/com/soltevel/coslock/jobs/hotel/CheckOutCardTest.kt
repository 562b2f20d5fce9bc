/*
 * Drives CheckOutCardActivity with tapped FakeCards. Each tap sends getRoomInfo with the card
 * number, and a non-empty guest list switches the screen from the reading panel ll_1 to the room
 * panel ll_2. check_out then runs roomCheckOut for the listed guests, quitCardDecode for the key
 * and section to erase, and quitCardDecodeSyntony, after which the screen returns to ll_1 for the
 * next card. An empty list or a refusal keeps it on ll_1 with a toast. An empty card read after
 * one with guests must not leave the earlier guests ready for check-out.
 */
package com.soltevel.coslock.jobs.hotel

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CheckOutCardActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Check-out by the guest's card (CheckOutCardActivity): read the card, check out, erase it. */
class CheckOutCardTest : AppTest() {

    /**
     * One erased block, 16 zero bytes, as quitCardDecode returns it.
     */
    private val zeros = "00000000000000000000000000000000"

    private fun open(): ActivityController<CheckOutCardActivity> {
        storeUser()
        // NFC is switched on before the activity is built, so it can take the foreground dispatch
        // that tapOn checks for.
        FakeCard.nfcOn()
        return Robolectric.buildActivity(CheckOutCardActivity::class.java, Intent(Screens.app, CheckOutCardActivity::class.java)).setup()
    }

    private fun shown(screen: ActivityController<CheckOutCardActivity>, id: Int) = screen.get().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun readTheCardCheckTheRoomOutAndEraseTheCard() {
        val screen = open()
        val card = FakeCard("11223344")
        // Block 9 lies in sector 2 (9 / 4), so this key B lets quitCardDecode's write to section 9
        // authenticate.
        card.keyB(2, "B0B1B2B3B4B5")
        card.setBlock(9, "0123456789ABCDEF0123456789ABCDEF")
        backend.reply("v4/lock/getRoomInfo", "[${Desk.guest(31, "张三", "13800000001")},${Desk.guest(32, "李四", "13800000002")}]")
        card.tapOn(screen)
        assertEquals("11223344", Desk.sent(awaitRequest("v4/lock/getRoomInfo"))["card_num"].asString)
        val page = screen.get()
        assertEquals(true, shown(screen, R.id.ll_2))
        assertEquals("8101", page.findViewById<TextView>(R.id.tv_room).text.toString())
        // The room number comes from the guests' roomNumber field, which Desk.guest sets to 8101.
        assertEquals("2 人入住", page.findViewById<TextView>(R.id.tv_status_people).text.toString())
        assertEquals(listOf("张三", "李四"), Screens.rows(page.findViewById(R.id.recyclerView), R.id.tv_name))

        backend.reply("v4/lock/roomCheckOut", "\"\"")
        backend.reply("v4/lock/quitCardDecode", """{"key":"B0B1B2B3B4B5","section":9,"syncdata":"$zeros"}""")
        backend.reply("v4/lock/quitCardDecodeSyntony", "\"\"")
        page.click(R.id.check_out)
        val out = Desk.sent(awaitRequest("v4/lock/roomCheckOut"))
        assertEquals("MAC1", out["mac_id"].asString)
        // Each Desk.guest has manage_id uid + 500, so guests 31 and 32 are joined as "531,532".
        assertEquals("531,532", out["manage_id"].asString)
        awaitRequest("v4/lock/quitCardDecode")
        assertEquals("11223344", Desk.sent(awaitRequest("v4/lock/quitCardDecodeSyntony"))["card_num"].asString)
        assertEquals(zeros, card.block(9))
        assertEquals("退卡成功", lastToast())
        assertEquals(true, shown(screen, R.id.ll_1))

        // back at reading: the next guest's card is looked up
        backend.requests().clear()
        FakeCard("55667788").tapOn(screen)
        assertEquals("55667788", Desk.sent(awaitRequest("v4/lock/getRoomInfo"))["card_num"].asString)
    }

    @Test
    fun aCardCheckedOutBeforeOrUnknownIsSaidSo() {
        val screen = open()
        backend.reply("v4/lock/getRoomInfo", "[]")
        FakeCard().tapOn(screen)
        awaitRequest("v4/lock/getRoomInfo")
        assertEquals("该卡已退房", lastToast())
        assertEquals(true, shown(screen, R.id.ll_1))

        backend.requests().clear()
        // data "null" is used where the presenter reads an object; the errmsg is toasted and
        // reading continues.
        Desk.refuse(backend, "v4/lock/getRoomInfo", "卡片不存在", data = "null")
        FakeCard().tapOn(screen)
        awaitRequest("v4/lock/getRoomInfo")
        assertEquals("卡片不存在", lastToast())
        assertEquals(true, shown(screen, R.id.ll_1))
        assertNull(backend.last("v4/lock/quitCardDecode"))
    }

    @Test
    fun aCardWithoutGuestsAfterOneWithGuestsChecksNothingOut() {
        val screen = open()
        backend.reply("v4/lock/getRoomInfo", "[${Desk.guest(31, "张三", "13800000001")}]")
        FakeCard("11223344").tapOn(screen)
        awaitRequest("v4/lock/getRoomInfo")
        // The first card loaded a guest, and the second card's empty list must clear it.
        backend.requests().clear()
        backend.reply("v4/lock/getRoomInfo", "[]")
        FakeCard("55667788").tapOn(screen)
        awaitRequest("v4/lock/getRoomInfo")
        assertEquals("该卡已退房", lastToast())
        screen.get().click(R.id.check_out)
        Screens.idle()
        // With no guests held, check_out sends nothing.
        assertNull(backend.last("v4/lock/roomCheckOut"))
    }
}
