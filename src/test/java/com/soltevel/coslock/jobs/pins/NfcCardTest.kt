/*
 * Issues NFC cards through AddCardActivity, built as a Robolectric controller so that a FakeCard
 * can be tapped on it. Each test first puts the key on the card's sectors and opens the screen. It
 * then makes the choices the card kind needs and scripts the check replies through checksPass plus
 * one write reply. After the tap it checks the requests, the card's blocks and that the screen
 * closes. The elevator test must pick a floor before the card is accepted. The guest test ticks an
 * access-control door, so one tap yields a write and a registration for both the door and the
 * screen's own lock.
 */
package com.soltevel.coslock.jobs.pins

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.jobs.hotel.FakeCard
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Issuing an NFC card for a lock and a door it may also open (AddCardActivity's NFC tab, NfcCardFragment). */
class NfcCardTest : UsersTest() {

    /**
     * The same key is set as key B on the card and named in every scripted reply, so card and
     * server agree.
     */
    private val key = "A0A1A2A3A4A5"

    /** The screen as CardManagerActivity's "+" opens it, kept as a controller to tap cards on. */
    private fun start(lock: FakeLock, ladder: Int = 0) = Robolectric.buildActivity(AddCardActivity::class.java,
        Intent(Screens.app, AddCardActivity::class.java).putExtra("manage_id", 5).putExtra("mac_id", lock.macId)
            .putExtra("bluetooth", lock.name).putExtra("is_admin", 1).putExtra("lock_id", 37).putExtra("manage_uid", 12)
            .putExtra("lora", "0").putExtra("isGate", 0).putExtra("isWifi", 0).putExtra("isAccessControl", 0)
            .putExtra("isLadder", ladder)).setup().also { keep(it.get()) }

    /** The card answers the server's check: check data read, status 0, not issued before. */
    private fun checksPass() {
        // getCheckData names section 6 to read; that is why the guest test's preset block 6
        // returns as syncdata. Status 0 passes the check and isOut "0" marks the card as not
        // issued; the last two replies only succeed.
        backend.reply("v4/LockCard/getCheckData", """{"key":"$key","section":6,"syncdata":""}""")
        backend.reply("v4/LockCard/sendCardCheck", """{"status":0}""")
        backend.reply("v4/lockCard/isOut", "\"0\"")
        backend.reply("v4/LockCard/addCardMark", "\"\"")
        backend.reply("v4/lock/addPassenger1", "\"\"")
    }

    @Test
    fun anElevatorCardCarriesTheChosenFloors() {
        storeUser()
        FakeCard.nfcOn()
        val card = FakeCard("A1B2C3D4")
        // Block 13, written below, lies in sector 3, so the key goes on sectors 1 to 3.
        for (sector in 1..3) card.keyB(sector, key)
        // There are two floors, numbered 1 and 2.
        backend.reply("v4/Lock/getFloorList", """[{"id":1,"lock_id":37,"number":1,"text":"1","status":"1"},
            {"id":2,"lock_id":37,"number":2,"text":"2","status":"1"}]""")
        val controller = start(FakeLock(inRange = false), ladder = 1)
        val screen = controller.get()
        screen.click(R.id.ll_normal)
        awaitRequest("v4/Lock/getFloorList")
        // Confirming with no floor chosen is refused with a toast.
        screen.click(R.id.tv_sure)
        assertEquals("梯控nfc发卡必须选择楼层", lastToast())
        // Row 1 is the floor numbered 2, which is why floor "2" is sent.
        row(screen.findViewById(R.id.rv_ladder), 1).findViewById<View>(R.id.fl_bg).performClick()
        screen.click(R.id.tv_sure)
        // fl_nfc becomes visible once the screen is waiting for a card.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fl_nfc).visibility)
        checksPass()
        // The floor reply names section 13 and its data; block 13 must hold that data after the
        // tap.
        backend.reply("v4/lock/sendCardFloor", """{"key":"$key","section":13,"syncdata":"00000000000000000000000000000202"}""")
        card.tapOn(controller)
        val sent = sent(awaitRequest("v4/lock/sendCardFloor"))
        assertEquals("2", sent["floor"].asString)
        assertEquals("A1B2C3D4", sent["card_num"].asString)
        assertEquals(37, sent["lock_id"].asInt)
        awaitRequest("v4/lock/addPassenger1")
        assertEquals("00000000000000000000000000000202", card.block(13))
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun aGuestsCardIsCheckedWrittenAndRegistered() {
        storeUser()
        FakeCard.nfcOn()
        val lock = FakeLock(inRange = false)
        val card = FakeCard("A1B2C3D4")
        card.keyB(1, key)
        card.keyB(2, key)
        // This preset is read back through getCheckData's section 6 and sent as sendCardCheck's
        // syncdata.
        card.setBlock(6, "00000000000000000000000000000007")
        val controller = start(lock)
        val screen = controller.get()
        // There is a single door: lock 41, manage_id 7, note 大门.
        backend.reply("v4/lock/accessControlList", """{"current_page":1,"last_page":1,"data":[{"lock_id":41,"mac_id":"11:22:33:44:55:66",
            "manage_id":7,"manage_uid":12,"note":"大门","bluetooth":"MVL41"}]}""")
        screen.click(R.id.ll_normal)
        awaitRequest("v4/lock/accessControlList")
        val doors = screen.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("大门"), rows(doors, R.id.tv_name))
        row(doors, 0).findViewById<View>(R.id.iv_cb).performClick()
        screen.type(R.id.et_mobile, "13900000000")
        screen.type(R.id.tv_out, "2030/01/02 12:00")
        // The check-in time is the screen's default, converted with the same call and argument as
        // the expected values below, so the comparison does not depend on the clock.
        val checkIn = Util.String2Integer(screen.findViewById<TextView>(R.id.tv_in).text.toString(), 8)
        backend.reply("v4/lock/inLockList", """[{"lock_id":41,"note":"大门","bluetooth":"MVL41"}]""")
        screen.click(R.id.tv_sure)
        // inLockList is asked with the typed mobile, and the dialog lists its rooms for
        // confirmation.
        assertEquals("13900000000", sent(awaitRequest("v4/lock/inLockList"))["mobile"].asString)
        val rooms = dialogWith(R.id.fl_sure)!!
        assertTrue(rooms.findViewById<TextView>(R.id.tv_content).text.contains("大门"))
        rooms.findViewById<View>(R.id.fl_sure).performClick()
        Screens.idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fl_nfc).visibility)

        checksPass()
        backend.reply("v4/lock/sendCard", """{"key":"$key","section":4,"syncdata":"0102030405060708090A0B0C0D0E0F10"}""")
        card.tapOn(controller)
        val check = sent(awaitRequest("v4/LockCard/sendCardCheck"))
        assertEquals("A1B2C3D4", check["card_num"].asString)
        // The value is compared upper-cased, so the case the screen sends does not matter.
        assertEquals("00000000000000000000000000000007", check["syncdata"].asString.uppercase())
        // Writing ends with one registration per lock, so the test waits for the second.
        assertTrue(await { backend.requests().count { it.path == "v4/lock/addPassenger1" } == 2 })
        val issued = backend.requests().filter { it.path == "v4/lock/sendCard" }.map { sent(it) }
        // The door (41, manage 7) is issued before the screen's own lock (37, manage 5 from the
        // extras).
        assertEquals(listOf(41, 37), issued.map { it["lock_id"].asInt })
        assertEquals(listOf(7, 5), issued.map { it["manage_id"].asInt })
        assertTrue(issued.all { it["card_num"].asString == "A1B2C3D4" })
        // Only the second issue, the screen's own lock, is checked against the chosen end time.
        assertEquals(Util.String2Integer("2030/01/02 12:00", 8), issued[1]["endtime"].asInt)
        val registered = backend.requests().filter { it.path == "v4/lock/addPassenger1" }.map { sent(it) }
        // Registrations follow the same order: door MAC first, then the fake lock's.
        assertEquals(listOf("11:22:33:44:55:66", lock.macId), registered.map { it["mac_id"].asString })
        assertTrue(registered.all { it["mobile"].asString == "13900000000" && it["startTime"].asInt == checkIn })
        // Both sendCard replies carry the same data for section 4. It ends up in blocks 4 and 8,
        // and block 6 starts with the lock's MAC without colons followed by 0000.
        assertEquals("0102030405060708090A0B0C0D0E0F10", card.block(8))
        assertEquals("0102030405060708090A0B0C0D0E0F10", card.block(4))
        assertTrue(card.block(6).startsWith(lock.macId.replace(":", "") + "0000"))
        assertTrue(await { screen.isFinishing })
        assertEquals(screen.getString(R.string.card_add_success), lastToast())
    }
}
