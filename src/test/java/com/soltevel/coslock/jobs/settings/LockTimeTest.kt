/*
 * Tests the lock's clock screen over Bluetooth and over LoRa. Reading sends the lock the frame
 * from calibrate/time and shows the seconds the lock answers with; setting sends the frame from
 * sync/time and then reads the clock back. With lora "1" no Bluetooth frame is sent, and the
 * lock's frame comes inside the server's reply instead.
 */
package com.soltevel.coslock.jobs.settings

import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.LockTimeActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The lock's clock (LockTimeActivity, with the extras LockSettingActivity's fl_update_lock_time gives). */
class LockTimeTest : SetTest() {

    /**
     * A fixed second count for the read tests.
     */
    private val time = 1765843200

    /** Seconds as the lock sends them: four bytes, low byte first. */
    private fun lockHex(seconds: Int) = "%08x".format(seconds).chunked(2).reversed().joinToString("")

    /**
     * lora travels as a string: "0" takes the Bluetooth path in these tests and "1" the server
     * path.
     */
    private fun clock(lock: FakeLock, lora: String = "0"): LockTimeActivity {
        storeUser()
        return open(Intent(Screens.app, LockTimeActivity::class.java).putExtra("mac", lock.macId)
                .putExtra("ladder", 0).putExtra("lora", lora))
    }

    /** The screen shows [seconds] (its clock then ticks on by itself). */
    private fun shows(screen: LockTimeActivity, seconds: Int) =
            screen.findViewById<TextView>(R.id.tv_time).text.toString() in (seconds..seconds + 3).map { Util.Integer2String(it, 8) }

    @Test
    fun theLocksClockIsReadOverBluetooth() {
        val lock = FakeLock()
        // lockHex writes four bytes with the low byte first; for example 0x12345678 gives "%08x" =
        // 12345678, which becomes 78563412 once the byte pairs are reversed.
        lock.answer("0a", "2a" to lockHex(time))
        backend.reply("v4/lock/calibrate/time", """[{"k":"2a","v":"00","l":"3"}]""")
        val screen = clock(lock)
        screen.click(R.id.tv_get)
        awaitRequest("v4/lock/calibrate/time")
        // shows() accepts up to three seconds past the value because the screen's clock keeps
        // ticking.
        assertTrue(await { shows(screen, time) })
        // Exactly one 0a frame, asking for 2a with 00.
        assertEquals(mapOf("2a" to "00"), lock.sent("0a").single().attrs)
    }

    @Test
    fun theClockIsSetToTheServersTimeThenReadAgain() {
        val lock = FakeLock()
        // The current time is used because the lock answers with the same seconds the server's
        // sync frame writes.
        val now = (System.currentTimeMillis() / 1000).toInt()
        lock.answer("0a", "2a" to lockHex(now))
        backend.reply("v4/lock/sync/time", """[{"k":"2a","v":"${lockHex(now)}","l":"6"}]""")
        backend.reply("v4/lock/calibrate/time", """[{"k":"2a","v":"00","l":"3"}]""")
        val screen = clock(lock)
        screen.click(R.id.tv_set)
        assertEquals(lock.macId, sent("v4/lock/sync/time").getString("mac_id"))
        // once written, the clock is read back from the lock
        awaitRequest("v4/lock/calibrate/time")
        assertTrue(await { shows(screen, now) })
        // First the write carrying the seconds, then the read carrying 00.
        assertEquals(listOf(lockHex(now), "00"), lock.sent("0a").map { it.attrs["2a"] })
    }

    @Test
    fun overLoraTheClockComesThroughTheServer() {
        val lock = FakeLock(inRange = false)
        // The reply's msg holds a whole lock frame built by FakeLock.frame, which the screen reads
        // as if the lock had sent it.
        backend.reply("v4/Device/loraCalibrateTime", """{"msg":"${FakeLock.frame("0a", "2a" to lockHex(time))}"}""")
        val screen = clock(lock, lora = "1")
        screen.click(R.id.tv_get)
        assertEquals(lock.macId, sent("v4/Device/loraCalibrateTime").getString("mac_id"))
        assertTrue(await { shows(screen, time) })
        // No frame goes over Bluetooth on the LoRa path.
        assertTrue(lock.frames.isEmpty())
    }

    @Test
    fun aRequestThatFailsWithoutACauseClosesTheProgressDialog() {
        val lock = FakeLock()
        // an empty list makes the reply's handling throw; the error has no cause
        backend.reply("v4/lock/sync/time", "[]")
        val screen = clock(lock)
        screen.click(R.id.tv_set)
        awaitRequest("v4/lock/sync/time")
        // The progress dialog shown for the request is closed even though the failure has no
        // cause.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
