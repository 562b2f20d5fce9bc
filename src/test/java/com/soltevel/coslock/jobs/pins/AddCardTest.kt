/*
 * Checks AddCardActivity: its three tabs choose which fragment adds the card, and each add path
 * calls the backend in a fixed order. Over Bluetooth, a typed card goes through addCardStepTwoNew,
 * cardNotify, syncManager and syncManagernotify, and the syncManager data is written to the fake
 * lock. A card swiped on the lock goes through addCardStepOne, a frame from the lock,
 * addCardStepTwo and cardNotify. A LoRa lock gets the card through the accessControl request and
 * the relay.
 */
package com.soltevel.coslock.jobs.pins

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.fragment.NfcCardFragment
import com.soltevel.coslock.fragment.NormalCardFragment
import com.soltevel.coslock.fragment.NormalCardFragment2
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Adding a card to a lock (AddCardActivity and its three tabs, the "+" of the card list). */
class AddCardTest : UsersTest() {

    /** The screen as CardManagerActivity's "+" opens it. */
    private fun start(lock: FakeLock, lora: String = "0") = open(AddCardActivity::class.java, Bundle().apply {
        // The same extras CardManagerTest passes to CardManagerActivity, with the lora flag set
        // per test.
        putInt("manage_id", 5); putString("mac_id", lock.macId); putString("bluetooth", lock.name); putInt("is_admin", 1)
        putInt("lock_id", 37); putInt("manage_uid", 12); putString("lora", lora); putInt("isGate", 0); putInt("isWifi", 0)
        putInt("isAccessControl", 0); putInt("isLadder", 0)
    })

    /**
     * The class of the fragment held in R.id.fragment. The !! fails the test if none is attached.
     */
    private fun shown(screen: android.app.Activity) =
        (screen as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment)!!.javaClass

    @Test
    fun theTabsChooseHowTheCardIsAdded() {
        storeUser()
        val screen = start(FakeLock())
        Screens.idle()
        // With no tab clicked, NormalCardFragment2 is shown. ll_admin switches to
        // NormalCardFragment and ll_normal switches to NfcCardFragment.
        assertEquals(NormalCardFragment2::class.java, shown(screen))
        screen.click(R.id.ll_admin)
        Screens.idle()
        assertEquals(NormalCardFragment::class.java, shown(screen))
        screen.click(R.id.ll_normal)
        Screens.idle()
        assertEquals(NfcCardFragment::class.java, shown(screen))
    }

    @Test
    fun aCardNumberIsAddedAndWrittenOverBluetooth() {
        storeUser()
        val lock = FakeLock()
        val screen = start(lock)
        screen.click(R.id.ll_admin)
        Screens.idle()
        // A six-character number is turned down with the enter_id toast, and no addCardStepTwoNew
        // request is sent.
        screen.type(R.id.ed_card, "A1B2C3")
        screen.click(R.id.tv_next)
        chooseSync(R.id.tv_ble)
        assertEquals(screen.getString(R.string.enter_id), lastToast())
        assertNull(backend.last("v4/lock/addCardStepTwoNew"))

        screen.type(R.id.ed_card, "A1B2C3D4")
        // Turns on the time window. tv_from is read so that start_time can be checked against the
        // same text parsed the same way.
        screen.click(R.id.switch1)
        val from = screen.findViewById<TextView>(R.id.tv_from).text.toString()
        // All four replies are queued before the click, because the screen chains the requests one
        // after another. The card_id 21 here must come back in cardNotify.
        backend.reply("v4/lock/addCardStepTwoNew", """{"is_update":0,"sendLockData":[],"card_id":21}""")
        backend.reply("v4/lock/cardNotify", "\"\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"07","v":"a1b2c3d400000000","l":"10"}]}""")
        backend.reply("v4/lock/syncManagernotify", "\"\"")
        screen.click(R.id.tv_next)
        chooseSync(R.id.tv_ble)
        val added = sent(awaitRequest("v4/lock/addCardStepTwoNew"))
        assertEquals("A1B2C3D4", added["card_num"].asString)
        assertEquals(5, added["manage_id"].asInt)
        assertEquals(1, added["type"].asInt)
        assertEquals(Util.String2Integer(from, 8), added["start_time"].asInt)
        val notify = sent(awaitRequest("v4/lock/cardNotify"))
        assertEquals("add", notify["action"].asString)
        assertEquals(21, notify["card_id"].asInt)
        awaitRequest("v4/lock/syncManagernotify")
        // Only the syncManager sendLockData entry reaches the lock, as one "0a" frame with that
        // key and value. The empty sendLockData of addCardStepTwoNew writes nothing.
        assertEquals(listOf(mapOf("07" to "a1b2c3d400000000")), lock.sent("0a").map { it.attrs })
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun aLoraLockGetsTheCardThroughTheRelay() {
        storeUser()
        // The lock is out of range and lora is "1", so the card is sent as accessControl/sendCard
        // with is_lora 1 and type 2 instead of over Bluetooth.
        val screen = start(FakeLock(inRange = false), lora = "1")
        screen.click(R.id.ll_admin)
        Screens.idle()
        screen.type(R.id.ed_card, "A1B2C3D4E5F60708")
        backend.reply("v4/lock/accessControl/sendCard", "\"\"")
        val heard = relayHeard {
            screen.click(R.id.tv_next)
            val added = sent(awaitRequest("v4/lock/accessControl/sendCard"))
            assertEquals(2, added["type"].asInt)
            assertEquals(1, added["is_lora"].asInt)
            assertTrue(later { screen.isFinishing })
        }
        // The relay printed exactly one line while the add ran.
        assertEquals("[relay] 5_37 -> 1", heard)
        assertEquals(screen.getString(R.string.add_success), lastToast())
    }

    @Test
    fun aCardSwipedOnTheLockIsAdded() {
        storeUser()
        val lock = FakeLock()
        lock.answer("0a")
        val screen = start(lock)
        Screens.idle()
        backend.reply("v4/lock/addCardStepOne", """[{"k":"13","v":"01","l":"3"}]""")
        backend.reply("v4/lock/addCardStepTwo", """{"is_update":0,"sendLockData":[{"k":"14","v":"01","l":"3"}],"card_id":22}""")
        backend.reply("v4/lock/cardNotify", "\"\"")
        screen.click(R.id.tv_next)
        // The swipe-on-lock tab is the default. Without a time window it sends start_time 0.
        assertEquals(0, sent(awaitRequest("v4/lock/addCardStepOne"))["start_time"].asInt)
        // Waits until the step-one data has reached the lock and the second step is shown, before
        // the lock reports a card.
        assertTrue(await { lock.sent("0a").isNotEmpty() && screen.findViewById<android.view.View>(R.id.ll_second).visibility == android.view.View.VISIBLE })
        val number = "a1b2c3d4a1b2c3d4a1b2c3d4a1b2c3d4"
        Screens.idle()
        // Plays the lock reporting the swiped card's number, which triggers addCardStepTwo.
        lock.notify(FakeLock.frame("0a", "10" to number))
        val two = sent(awaitRequest("v4/lock/addCardStepTwo"))
        // Compared in lower case, so the check holds whichever case the app sends.
        assertEquals(number, two["card_num"].asString.lowercase())
        assertEquals(1, two["type"].asInt)
        assertEquals(22, sent(awaitRequest("v4/lock/cardNotify"))["card_id"].asInt)
        // The lock receives the step-one data first and the step-two data second.
        assertEquals(listOf(mapOf("13" to "01"), mapOf("14" to "01")), lock.sent("0a").map { it.attrs })
        assertTrue(await { screen.isFinishing })
    }

}
