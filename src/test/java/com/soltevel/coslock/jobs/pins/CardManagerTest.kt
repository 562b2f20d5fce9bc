/*
 * Checks CardManagerActivity, which lists a lock's cards and administrator cards and runs each
 * card's swipe menu. The tests reach it from the lock screen's functions or open it with the
 * extras the lock screen uses. A delete goes removeCard, cardNotify, and then a sync chosen by the
 * sync dialog: syncManager with a lock write over Bluetooth, or syncCardAndPassword and the relay
 * through the gateway. After a delete the list is fetched again. An NFC card is deleted by tapping
 * the matching card, which rewrites its blocks.
 */
package com.soltevel.coslock.jobs.pins

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.activity.CardManagerActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.jobs.hotel.FakeCard
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The cards of a lock (CardManagerActivity, "卡片管理" in the lock screen's functions). */
class CardManagerTest : UsersTest() {

    /**
     * A fixed start time, parsed the same way the app parses times. Cards built with it get an end
     * one hour later.
     */
    private val start = Util.String2Integer("2030/01/01 08:00", 8)

    /**
     * card_num is "A1B2C3D" followed by the id, and uid is id + 100. A start of 0 also gives an
     * end of 0, which is shown as forever.
     */
    private fun card(id: Int, note: String, from: Int = 0, coercion: Int = 0) = """
        {"card_id":$id,"card_num":"A1B2C3D$id","uid":${id + 100},"note":"$note","avatar":"","start_time":$from,
         "end_time":${if (from == 0) 0 else from + 3600},"is_nfc":0,"is_coercion":$coercion}"""

    /**
     * One page with no further pages, so the list never loads more.
     */
    private fun page(vararg cards: String) = """{"current_page":1,"last_page":1,"data":[${cards.joinToString(",")}]}"""

    /** The screen as the lock screen's cardClick opens it. */
    private fun start(lock: FakeLock, gate: Int = 0) = open(CardManagerActivity::class.java, Bundle().apply {
        putInt("manage_id", 5); putString("mac_id", lock.macId); putString("bluetooth", lock.name); putInt("is_admin", 1)
        putInt("lock_id", 37); putInt("manage_uid", 12); putString("lora", "0"); putInt("isGate", gate); putInt("isWifi", 0)
        putInt("isAccessControl", 0); putInt("isLadder", 0)
    }) as CardManagerActivity

    @Test
    fun cardsAndAdministratorCardsFromTheLockScreen() {
        storeUser()
        backend.reply("v4/lock/cardList", page(card(1, "未认证用户-保洁", start), card(2, "孩子")))
        // Opens the lock screen and taps its room_card function cell, which starts this screen.
        val screen = lockScreen(FakeLock()).function(R.string.room_card)
        assertEquals(CardManagerActivity::class.java, screen.javaClass)
        val asked = sent(awaitRequest("v4/lock/cardList"))
        assertEquals(5, asked["manage_id"].asInt)
        assertEquals(1, asked["page"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The note's prefix before "-" is shown as the no_id_user string. Plain notes are shown
        // unchanged.
        assertEquals(listOf(screen.getString(R.string.no_id_user) + "-保洁", "孩子"), rows(list, R.id.tv_note))
        // Card 1 runs from the fixed start to 3600 seconds later, shown as 08:00 to 09:00. Card 2
        // has start 0, so it shows the forever label.
        assertEquals(listOf("30/01/01 08:00-30/01/01 09:00", screen.getString(R.string.lock_time_type_forever)),
            rows(list, R.id.tv_time))

        backend.reply("v4/lock/lockManagerList", """[{"manager_id":3,"uid":12,"type":3,"card_num":"0A0B0C0D","nickname":"张三","avatar":""}]""")
        screen.click(R.id.ll_admin)
        // The administrator tab asks lockManagerList with type 3, and its one-entry reply replaces
        // the list.
        assertEquals(3, sent(awaitRequest("v4/lock/lockManagerList"))["type"].asInt)
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun addACardOpensTheAddScreenForThisLock() {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/cardList", page())
        val screen = start(lock)
        awaitRequest("v4/lock/cardList")
        screen.click(R.id.iv_add)
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(AddCardActivity::class.java.name, add.component!!.className)
        assertEquals(lock.macId, add.getStringExtra("mac_id"))
        assertEquals(5, add.getIntExtra("manage_id", 0))
        assertEquals(37, add.getIntExtra("lock_id", 0))
    }

    @Test
    fun deleteACardOverBluetoothSyncsTheLock() {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/cardList", page(card(1, "保洁"), card(2, "孩子")))
        val screen = start(lock)
        awaitRequest("v4/lock/cardList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // swipe returns the labels of the row's menu. A card that is not in duress mode offers
        // delete and set_as_coercion.
        assertEquals(listOf(screen.getString(R.string.delete), screen.getString(R.string.set_as_coercion)), swipe(list, 0))
        tapMenu(0)
        backend.reply("v4/lock/removeCard", """{"is_update":0,"sendLockData":[],"card_id":1}""")
        backend.reply("v4/lock/cardNotify", "\"\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"07","v":"0a0b0c0d00000000","l":"10"}]}""")
        backend.reply("v4/lock/syncManagernotify", "\"\"")
        // Clears the recorded requests, so the cardList awaited later is the reload after the
        // delete. That reload is answered by the one-card page queued next.
        forgetRequests()
        backend.reply("v4/lock/cardList", page(card(2, "孩子")))
        chooseSync(R.id.tv_ble)
        assertEquals(1, sent(awaitRequest("v4/lock/removeCard"))["card_id"].asInt)
        val notify = sent(awaitRequest("v4/lock/cardNotify"))
        assertEquals("remove", notify["action"].asString)
        assertEquals(1, notify["card_id"].asInt)
        awaitRequest("v4/lock/syncManagernotify")
        // The syncManager entry is written to the lock as one "0a" frame.
        assertEquals(listOf(mapOf("07" to "0a0b0c0d00000000")), lock.sent("0a").map { it.attrs })
        awaitRequest("v4/lock/cardList")
        assertEquals(listOf("孩子"), rows(list, R.id.tv_note))
    }

    @Test
    fun deleteACardThroughTheGatewayAsksTheRelay() {
        storeUser()
        val lock = FakeLock(inRange = false)
        backend.reply("v4/lock/cardList", page(card(1, "保洁")))
        // gate 1 with an out-of-range lock, so the sync dialog offers tv_gateway. The sync becomes
        // syncCardAndPassword for lock 37 plus one relay line.
        val screen = start(lock, gate = 1)
        awaitRequest("v4/lock/cardList")
        swipe(screen.findViewById(R.id.recyclerView), 0)
        tapMenu(0)
        backend.reply("v4/lock/removeCard", """{"is_update":0,"sendLockData":[],"card_id":1}""")
        backend.reply("v4/lock/cardNotify", "\"\"")
        backend.reply("v4/lock/syncCardAndPassword", "\"\"")
        val heard = relayHeard {
            chooseSync(R.id.tv_gateway)
            assertEquals(37, sent(awaitRequest("v4/lock/syncCardAndPassword"))["lock_id"].asInt)
            forgetRequests()
            // The list reload comes after the relay step, so it is waited for with later.
            assertTrue(later { backend.last("v4/lock/cardList") != null })
        }
        assertEquals("[relay] 3_37 -> 1", heard)
    }

    @Test
    fun anNfcCardIsDeletedByTappingIt() {
        storeUser()
        // Sets up the card that matches the listed NFC card: its number, key B for sector 2, and
        // blocks 9 and 10.
        FakeCard.nfcOn()
        val card = FakeCard("A1B2C3D4")
        card.keyB(2, "B0B1B2B3B4B5")
        card.setBlock(9, "00000000000000000000000000000041")
        card.setBlock(10, "0102030405060708090A0B0C0D0E0F10")
        // The replace switches is_nfc to 1, so deleting this card asks for the card itself.
        backend.reply("v4/lock/cardList", page(card(1, "张三-A1B2C3D4").replace("\"is_nfc\":0", "\"is_nfc\":1")))
        val lock = FakeLock(inRange = false)
        // Built through a Robolectric controller instead of open(), because FakeCard.tapOn
        // delivers the card through the controller.
        val controller = Robolectric.buildActivity(CardManagerActivity::class.java, Intent(Screens.app, CardManagerActivity::class.java)
            .putExtra("manage_id", 5).putExtra("mac_id", lock.macId).putExtra("bluetooth", lock.name).putExtra("is_admin", 1)
            .putExtra("lock_id", 37).putExtra("lora", "0").putExtra("isGate", 0).putExtra("isWifi", 0)
            .putExtra("isAccessControl", 0).putExtra("isLadder", 0)).setup()
        val screen = keep(controller.get())
        awaitRequest("v4/lock/cardList")
        swipe(screen.findViewById(R.id.recyclerView), 0)
        tapMenu(0)
        // Deleting an NFC card first shows a dialog waiting for the card.
        assertTrue(dialogWith(R.id.tv_cancel)!!.isShowing)
        FakeCard("0000AAAA").tapOn(controller)
        // A card with another number is rejected with card_wrong before any quitCardDecode
        // request.
        assertEquals(screen.getString(R.string.card_wrong), lastToast())
        assertNull(backend.last("v4/lock/quitCardDecode"))

        // The key and section 9 match the card set up above, so the screen can rewrite the card.
        backend.reply("v4/lock/quitCardDecode", """{"key":"B0B1B2B3B4B5","section":9,"syncdata":""}""")
        backend.reply("v4/LockCard/addCardMark", "\"\"")
        backend.reply("v4/lock/quitCardDecodeSyntony", "\"\"")
        forgetRequests()
        backend.reply("v4/lock/cardList", page())
        card.tapOn(controller)
        val mark = sent(awaitRequest("v4/LockCard/addCardMark"))
        assertEquals("A1B2C3D4", mark["card_num"].asString)
        // Block 9's last byte goes from 41 to 42, and block 10 is zeroed.
        assertEquals("00000000000000000000000000000042", card.block(9))
        assertEquals("0".repeat(32), card.block(10))
        assertEquals("A1B2C3D4", sent(awaitRequest("v4/lock/quitCardDecodeSyntony"))["card_num"].asString)
        awaitRequest("v4/lock/cardList")
        // The reload's empty page leaves the list with no rows.
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun duressModeOfACard() {
        storeUser()
        backend.reply("v4/lock/cardList", page(card(1, "保洁", coercion = 1)))
        val screen = start(FakeLock())
        awaitRequest("v4/lock/cardList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // For a card already in duress mode, the second menu entry reads cancel_coercive_mode.
        assertEquals(screen.getString(R.string.cancel_coercive_mode), swipe(list, 0)[1])
        backend.reply("v4/lock/setCoercionStatus", "\"\"")
        tapMenu(1)
        val set = sent(awaitRequest("v4/lock/setCoercionStatus"))
        assertEquals(1, set["card_id"].asInt)
        // Cancelling sends is_coercion 0 for card 1, and the row's note turns black without the
        // list being reloaded.
        assertEquals(0, set["is_coercion"].asInt)
        assertEquals(screen.getColor(R.color.black), row(list, 0).findViewById<TextView>(R.id.tv_note).currentTextColor)
    }
}
