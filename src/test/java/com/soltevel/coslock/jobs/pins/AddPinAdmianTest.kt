/*
 * Checks AddPinAdmianActivity: a six-digit PIN is required, the time-window switch sets a window
 * the requests carry, and the sync choice decides whether the lock is written. With tv_ble the
 * requests are addPassword, callbackPassword, syncManager and syncManagernotify, and the
 * syncManager data goes to the lock. With tv_open the add stops after callbackPassword. A LoRa
 * lock gets the PIN through accessControl/sendPassword and the relay.
 */
package com.soltevel.coslock.jobs.pins

import android.os.Bundle
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddPinAdmianActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Adding a PIN (AddPinAdmianActivity, the "+" of the PIN list). */
class AddPinAdmianTest : UsersTest() {

    /** The screen as PinManageActivity's "+" opens it. */
    private fun start(lock: FakeLock, lora: String = "0") = open(AddPinAdmianActivity::class.java, Bundle().apply {
        // The extras PinManageActivity's "+" is expected to pass. The lora flag picks the
        // Bluetooth or relay path.
        putString("mac_id", lock.macId); putInt("isAdmin", 1); putString("bluetooth", lock.name); putString("lora", lora)
        putInt("gateway", 0); putInt("lock_id", 37); putInt("isWifi", 0); putInt("isAccessControl", 0)
    })

    @Test
    fun aPinWithATimeWindowIsAddedAndWrittenOverBluetooth() {
        storeUser()
        val lock = FakeLock()
        val screen = start(lock)
        screen.type(R.id.et_pwd, "135790")
        screen.type(R.id.et_note, "保姆")
        screen.click(R.id.switch_limit)
        val from = screen.findViewById<TextView>(R.id.tv_from).text.toString()
        val to = screen.findViewById<TextView>(R.id.tv_to).text.toString()
        // The default window is one day: to minus from, both parsed the same way, is 24 × 3600 =
        // 86400 seconds.
        assertEquals(24 * 3600, Util.String2Integer(to, 8) - Util.String2Integer(from, 8))
        // Queued before tv_sure, because the screen chains these requests. password_id 9 must come
        // back in callbackPassword.
        backend.reply("v4/lock/addPassword", """{"is_update":0,"sendLockData":[],"password_id":9}""")
        backend.reply("v4/lock/callbackPassword", "\"\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"07","v":"1357900000000000","l":"10"}]}""")
        backend.reply("v4/lock/syncManagernotify", "\"\"")
        screen.click(R.id.tv_sure)
        chooseSync(R.id.tv_ble)
        val added = sent(awaitRequest("v4/lock/addPassword"))
        assertEquals("135790", added["password"].asString)
        assertEquals("保姆", added["note"].asString)
        assertEquals(lock.macId, added["mac_id"].asString)
        assertEquals(Util.String2Integer(from, 8), added["start_time"].asInt)
        assertEquals(Util.String2Integer(to, 8), added["end_time"].asInt)
        val callback = sent(awaitRequest("v4/lock/callbackPassword"))
        assertEquals("add", callback["callback_type"].asString)
        assertEquals(9, callback["password_id"].asInt)
        awaitRequest("v4/lock/syncManagernotify")
        // Only the syncManager entry is written to the lock, as a single "0a" frame.
        assertEquals(listOf(mapOf("07" to "1357900000000000")), lock.sent("0a").map { it.attrs })
        assertTrue(await { screen.isFinishing })
        assertEquals(screen.getString(R.string.add_success), lastToast())
    }

    @Test
    fun sixDigitsAreNeededThenOnNextOpenAddsWithoutWriting() {
        storeUser()
        val lock = FakeLock()
        val screen = start(lock)
        screen.type(R.id.et_pwd, "1357")
        screen.click(R.id.tv_sure)
        chooseSync(R.id.tv_ble)
        // Four digits are turned down with plz_input_pwd_6, and no addPassword request is sent.
        assertEquals(screen.getString(R.string.plz_input_pwd_6), lastToast())
        assertNull(backend.last("v4/lock/addPassword"))

        screen.type(R.id.et_pwd, "135790")
        backend.reply("v4/lock/addPassword", """{"is_update":0,"sendLockData":[],"password_id":9}""")
        backend.reply("v4/lock/callbackPassword", "\"\"")
        screen.click(R.id.tv_sure)
        // tv_open adds the PIN on the server only. There is no window (start_time 0), the note is
        // empty, no syncManager request is sent and the lock gets no frames.
        chooseSync(R.id.tv_open)
        val added = sent(awaitRequest("v4/lock/addPassword"))
        assertEquals(0, added["start_time"].asInt)
        assertEquals("", added["note"].asString)
        awaitRequest("v4/lock/callbackPassword")
        assertTrue(await { screen.isFinishing })
        assertEquals(screen.getString(R.string.add_success), lastToast())
        assertNull(backend.last("v4/lock/syncManager"))
        assertTrue(lock.frames.isEmpty())
    }

    @Test
    fun aLoraLockGetsThePinThroughTheRelay() {
        storeUser()
        // Out of range and lora "1", so the PIN goes out as accessControl/sendPassword with
        // is_lora 1.
        val lock = FakeLock(inRange = false)
        val screen = start(lock, lora = "1")
        screen.type(R.id.et_pwd, "135790")
        backend.reply("v4/lock/accessControl/sendPassword", "\"\"")
        val heard = relayHeard {
            screen.click(R.id.tv_sure)
            val added = sent(awaitRequest("v4/lock/accessControl/sendPassword"))
            assertEquals("135790", added["password"].asString)
            assertEquals(1, added["is_lora"].asInt)
            assertTrue(later { screen.isFinishing })
        }
        // The relay printed exactly one line while the add ran.
        assertEquals("[relay] 5_37 -> 1", heard)
        assertEquals(screen.getString(R.string.add_success), lastToast())
    }
}
