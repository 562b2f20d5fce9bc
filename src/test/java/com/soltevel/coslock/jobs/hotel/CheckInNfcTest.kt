/*
 * Drives CheckInNFC_Activity under Robolectric by tapping FakeCards through the NFC foreground
 * dispatch. Backend replies are queued before each tap, and the test then checks the JSON each
 * request carried and the card's blocks. The asserted chain starts with isOut. A card reported out
 * ("1") goes to readCard before sendCard, and a fresh one ("0") goes straight to sendCard. The
 * key, section and syncdata that sendCard returns decide what is written where, and addPassenger1
 * then registers the guest and finishes the screen. open must come before any tap, because tapOn
 * checks that this screen holds the dispatch.
 */
package com.soltevel.coslock.jobs.hotel

import android.content.Intent
import com.soltevel.coslock.activity.CheckInNFC_Activity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNfcAdapter

/** Issuing a room card over NFC (CheckInNFC_Activity; nothing in the program starts it). */
class CheckInNfcTest : AppTest() {

    /**
     * Times in the screens' text format; Util.String2Integer(…, 8) turns them into the seconds
     * that the requests are expected to carry.
     */
    private val start = "2030/03/01 14:00"
    private val end = "2030/03/02 12:00"
    /**
     * 32 hex digits, one 16-byte card block, so the test can compare it with FakeCard.block after
     * the write.
     */
    private val data = "0123456789ABCDEF0123456789ABCDEF"

    /**
     * setup() creates and resumes the activity, which tapOn needs. The extras are the values the
     * later requests are checked against: manage_id 101, lock_id 1, manage_uid 7 and the mobile.
     */
    private fun open(): ActivityController<CheckInNFC_Activity> {
        storeUser()
        val intent = Intent(Screens.app, CheckInNFC_Activity::class.java)
            .putExtra("start", start).putExtra("end", end).putExtra("mac_id", "MAC1").putExtra("manage_id", 101)
            .putExtra("lock_id", 1).putExtra("isCheck", 1).putExtra("manage_uid", 7).putExtra("mobile", "13800138000")
        return Robolectric.buildActivity(CheckInNFC_Activity::class.java, intent).setup()
    }

    @Test
    fun aNewCardIsWrittenAndTheGuestRegistered() {
        FakeCard.nfcOn()
        val screen = open()
        // All replies are queued before the tap, because a single tap runs the whole isOut,
        // sendCard and addPassenger1 chain.
        backend.reply("v4/lockCard/isOut", "\"0\"")
        backend.reply("v4/lock/sendCard", """{"key":"FFFFFFFFFFFF","section":9,"syncdata":"$data"}""")
        backend.reply("v4/lock/addPassenger1", "\"\"")
        val card = FakeCard("A1B2C3D4")
        card.tapOn(screen)
        assertEquals("A1B2C3D4", Desk.sent(awaitRequest("v4/lockCard/isOut"))["card_num"].asString)
        val send = Desk.sent(awaitRequest("v4/lock/sendCard"))
        // A fresh card sends 32 zero digits as mobile, whereas a reissued card sends the value
        // read from it (see the next test).
        assertEquals("00000000000000000000000000000000", send["mobile"].asString)
        assertEquals("A1B2C3D4", send["card_num"].asString)
        assertEquals(Util.String2Integer(start, 8), send["starttime"].asInt)
        assertEquals(Util.String2Integer(end, 8), send["endtime"].asInt)
        assertEquals(1, send["lock_id"].asInt)
        assertEquals(101, send["manage_id"].asInt)
        val guest = Desk.sent(awaitRequest("v4/lock/addPassenger1"))
        // Key FFFFFFFFFFFF matches the transport key a new FakeCard has in every sector, so
        // section 9's data lands in block 9.
        assertEquals(data, card.block(9))
        assertEquals("A1B2C3D4", guest["card_num"].asString)
        assertEquals("13800138000", guest["mobile"].asString)
        // addPassenger1 carries manageId as the string "101", while sendCard carries manage_id as
        // a number.
        assertEquals("101", guest["manageId"].asString)
        assertEquals(7, guest["manage_uid"].asInt)
        assertEquals(Util.String2Integer(start, 8), guest["startTime"].asInt)
        assertEquals(Util.String2Integer(end, 8), guest["endTime"].asInt)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aCardIssuedBeforeIsReadThenRewritten() {
        FakeCard.nfcOn()
        val screen = open()
        val card = FakeCard("0A0B0C0D")
        // Sector 3 holds blocks 12 to 15, so its key B, which is also readCard's key, guards block
        // 13 and block 14.
        card.keyB(3, "A0A1A2A3A4A5")
        card.setBlock(13, "00000000000000000000000000000042")
        backend.reply("v4/lockCard/isOut", "\"1\"")
        backend.reply("v4/lock/readCard", """{"key":"A0A1A2A3A4A5","section":9,"syncdata":""}""")
        // The new data goes to section 14, which is block 14 in the same sector, opened with the
        // same key.
        backend.reply("v4/lock/sendCard", """{"key":"A0A1A2A3A4A5","section":14,"syncdata":"$data"}""")
        backend.reply("v4/lock/addPassenger1", "\"\"")
        card.tapOn(screen)
        awaitRequest("v4/lock/readCard")
        // the card's own number (sector 3, the block of section 9) goes with the new stay
        assertEquals("00000000000000000000000000000042", Desk.sent(awaitRequest("v4/lock/sendCard"))["mobile"].asString.uppercase())
        awaitRequest("v4/lock/addPassenger1")
        assertEquals(data, card.block(14))
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aCardItCannotOpenOrThatIsNotTheHotelsIsRefused() {
        FakeCard.nfcOn()
        val screen = open()
        backend.reply("v4/lockCard/isOut", "\"1\"")
        // This key matches no sector of a new card, whose keys are all FFFFFFFFFFFF, so reading
        // fails with a toast and sendCard is never asked.
        backend.reply("v4/lock/readCard", """{"key":"0BADBADBAD0B","section":9,"syncdata":""}""")
        FakeCard().tapOn(screen)
        awaitRequest("v4/lock/readCard")
        assertEquals("读卡失败，请重试", lastToast())
        assertNull(backend.last("v4/lock/sendCard"))

        backend.reply("v4/lockCard/isOut", "\"0\"")
        // syncdata "false" is treated as a card of another owner: a toast, block 9 left at zeros,
        // and no registration.
        backend.reply("v4/lock/sendCard", """{"key":"FFFFFFFFFFFF","section":9,"syncdata":"false"}""")
        val card = FakeCard()
        card.tapOn(screen)
        awaitRequest("v4/lock/sendCard")
        assertEquals("这不是您的卡片", lastToast())
        assertEquals("00000000000000000000000000000000", card.block(9))
        assertNull(backend.last("v4/lock/addPassenger1"))

        // Clearing the recorded requests makes awaitRequest and last see only the third tap's
        // traffic.
        backend.requests().clear()
        // An encrypted errno-1 answer; its errmsg is toasted and the screen stays open for another
        // card.
        Desk.refuse(backend, "v4/lockCard/isOut", "卡片未登记")
        FakeCard().tapOn(screen)
        awaitRequest("v4/lockCard/isOut")
        assertEquals("卡片未登记", lastToast())
        assertFalse(screen.get().isFinishing)
    }

    @Test
    fun aPhoneWithoutNfcIsTold() {
        // The NFC-hardware flag is static shadow state, so finally restores it to keep it from
        // leaking into later tests.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        try {
            open()
            assertEquals("本设备不支持NFC", lastToast())
        } finally {
            ShadowNfcAdapter.setNfcHardwareExists(true)
        }
    }
}
