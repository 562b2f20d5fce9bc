/*
 * Exercises the lock settings screen. openSettings queues the server's info reply and the
 * settings-read frame, sets the FakeLock to answer that read, and opens the screen. On opening, an
 * admin's screen fetches a frame from v4/lock/lockSetInfo, sends it to the lock as a 0a frame,
 * uploads each of the lock's three notify packets to v4/lock/lockSet, then reads v2/lock/info
 * again. A setting takes a similar path: the server returns a frame, the frame goes to the lock,
 * the outcome is posted to v4/lock/setCallBack, and the settings are read again. settled() and
 * reread() wait out that read cycle and clear the log, so each step only sees its own requests.
 */
package com.soltevel.coslock.jobs.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.DeviceInfoActivity
import com.soltevel.coslock.activity.LadderSetActivity
import com.soltevel.coslock.activity.LockSettingActivity
import com.soltevel.coslock.activity.LockTimeActivity
import com.soltevel.coslock.activity.LoraActivity
import com.soltevel.coslock.activity.MoveLockAdminActivity
import com.soltevel.coslock.activity.RemoteActivity
import com.soltevel.coslock.activity.UpdateLockVersionActivity
import com.soltevel.coslock.activity.WifiActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lock settings screen: what it reads from the lock when it opens, and each setting it writes. */
class LockSettingTest : SetTest() {

    /** The server's frame that asks the lock for its settings (v4/lock/lockSetInfo). */
    private val readFrame = """[{"k":"1e","v":"00","l":"3"}]"""

    /** The lock answering the settings read: its model and firmware, three notify packets. */
    private fun FakeLock.holdsSettings() = answer("0a", "02" to "00", "1f" to "4d564c30313200000000000000000000",
            "20" to "76312e302e3300000000000000000000", on = "1e")

    /**
     * Every reply the read cycle needs is queued before opening, because that cycle starts as soon
     * as the screen opens. lockSet is queued as a raw code-0 body.
     */
    private fun openSettings(lock: FakeLock, passageway: Int = 0): LockSettingActivity {
        storeUser()
        lock.holdsSettings()
        backend.reply("v2/lock/info", settings(passageway = passageway))
        backend.reply("v4/lock/lockSetInfo", readFrame)
        backend.rawReply("v4/lock/lockSet", """{"code":0,"msg":"ok!"}""")
        val screen = open<LockSettingActivity>(settingsIntent(lock))
        // manage_id 5 comes from settingsIntent's extras.
        assertEquals(5, sent("v2/lock/info").getInt("manage_id"))
        return screen
    }

    @Test
    fun openingReadsTheLocksSettingsAndUploadsThem() {
        val lock = FakeLock()
        val screen = openSettings(lock)
        assertEquals(lock.macId, sent("v4/lock/lockSetInfo").getString("mac_id"))
        // Three uploads, one for each notify packet in holdsSettings.
        assertTrue(await { backend.requests().count { it.path == "v4/lock/lockSet" } == 3 })
        // Only one 0a frame went to the lock, and it carries readFrame's attribute unchanged.
        assertEquals(mapOf("1e" to "00"), lock.sent("0a").single().attrs)
        // Compared as a set, so the order in which the packets arrive does not matter.
        val uploads = backend.requests().filter { it.path == "v4/lock/lockSet" }.map { it.fields["syncData"] }.toSet()
        assertEquals(setOf("00", "4d564c30313200000000000000000000", "76312e302e3300000000000000000000"), uploads)
        assertEquals(listOf(lock.macId, "37"), listOf("mac_id", "lock_id").map { backend.last("v4/lock/lockSet")!!.fields[it] })
        // after the upload the server's settings are shown again
        assertTrue(await { backend.requests().count { it.path == "v2/lock/info" } >= 2 })
        assertEquals(3, screen.findViewById<SeekBar>(R.id.sb_volume).progress)
    }

    @Test
    fun passageModeIsWrittenToTheLockThenReported() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.reply("v4/lock/passageway", """[{"k":"25","v":"01","l":"3"}]""")
        // the server keeps the mode the callback reports, and shows it when the settings are read again
        backend.reply("v2/lock/info", settings(passageway = 1))
        screen.click(R.id.tv_pass)
        // tv_pass asks the server for type 1.
        assertEquals(1, sent("v4/lock/passageway").getInt("type"))
        // Three 0a frames are expected: the read on opening, the mode write, and the read that
        // follows the lock's confirmation.
        assertTrue(await { backend.last("v4/lock/setCallBack") != null && lock.sent("0a").size == 3 })
        awaitRequest("v2/lock/info")
        // the mode goes to the lock, then the settings are read again
        assertEquals(listOf("1e", "25", "1e"), lock.sent("0a").map { it.attrs.keys.single() })
        assertEquals("01", lock.sent("0a")[1].attrs["25"])
        val report = sent("v4/lock/setCallBack")
        // setType 1 marks the passage mode, result 1 means the lock accepted it, and value repeats
        // the requested type.
        assertEquals(listOf(1, 1, 1), listOf("setType", "result", "value").map { report.getInt(it) })
        // The passage label turns white once the re-read info reports passageway 1.
        assertEquals(screen.getColor(R.color.white), screen.findViewById<TextView>(R.id.tv_pass).currentTextColor)
    }

    /** Opens the settings and waits until the first read of the lock has been uploaded. */
    private fun settled(lock: FakeLock, passageway: Int = 0): LockSettingActivity =
        openSettings(lock, passageway).also { reread() }

    /**
     * Waits until a read of the lock's settings (on opening, and after each setting the lock
     * confirms) is uploaded and the server's settings are shown again, then forgets those requests.
     */
    private fun reread() {
        // The list of request paths is the failure message, so a timeout shows what did arrive.
        // Three lockSet uploads plus a second info read mark the end of one read cycle. Counting
        // only works because the log is cleared after each cycle.
        assertTrue(backend.requests().map { it.path }.toString(),
                await { backend.requests().count { it.path == "v4/lock/lockSet" } == 3 && backend.requests().count { it.path == "v2/lock/info" } >= 2 })
        backend.requests().clear()
    }

    @Test
    fun aModeTheLockRefusesIsUndoneAndReportedAsFailed() {
        val lock = FakeLock()
        val screen = settled(lock, passageway = 0)
        // The public mode is frame value 02.
        backend.reply("v4/lock/passageway", """[{"k":"25","v":"02","l":"3"}]""")
        // The lock answers attribute 25 with 02 set to 01 instead of the 00 used in holdsSettings,
        // which the screen reports as a failure below.
        lock.answer("0a", "02" to "01", on = "25")
        screen.click(R.id.tv_public)
        val report = sent("v4/lock/setCallBack")
        // value 2 is the public mode that was asked for, and result 0 records the refusal.
        assertEquals(listOf(1, 0, 2), listOf("setType", "result", "value").map { report.getInt(it) })
        // the normal mode the server confirmed is shown again
        assertEquals(screen.getColor(R.color.white), screen.findViewById<TextView>(R.id.tv_normal).currentTextColor)
        assertEquals(screen.getColor(R.color.line_color_bb), screen.findViewById<TextView>(R.id.tv_public).currentTextColor)
    }

    @Test
    fun aModeTheServerRefusesIsNotWritten() {
        val lock = FakeLock()
        val screen = settled(lock)
        // Frame count before the tap; the same count afterwards shows nothing was sent to the
        // lock.
        val frames = lock.frames.size
        // The server's error message is expected back as the toast.
        refuse("v4/lock/passageway", "设备离线")
        screen.click(R.id.tv_pass)
        awaitRequest("v4/lock/passageway")
        assertEquals("设备离线", lastToast())
        assertEquals(frames, lock.frames.size)
        assertEquals(null, backend.last("v4/lock/setCallBack"))
    }

    @Test
    fun directionFlipsAfterTheLockConfirms() {
        val lock = FakeLock()
        val screen = settled(lock)
        assertEquals(screen.getString(R.string.corotation), screen.findViewById<TextView>(R.id.tv_direct).text.toString())
        backend.reply("v4/lock/directionOpenDoor", """[{"k":"27","v":"01","l":"3"}]""")
        backend.reply("v2/lock/info", settings(direction = 1))
        screen.click(R.id.fl_direct)
        // type 1 asks for the reverse of the corotation shown.
        assertEquals(1, sent("v4/lock/directionOpenDoor").getInt("type"))
        val report = sent("v4/lock/setCallBack")
        awaitRequest("v2/lock/info")
        // setType 7 marks the direction, reported as accepted with value 1.
        assertEquals(listOf(7, 1, 1), listOf("setType", "result", "value").map { report.getInt(it) })
        // first{} picks the write, since the other 0a frames are reads carrying 1e.
        assertEquals("01", lock.sent("0a").first { it.attrs.containsKey("27") }.attrs["27"])
        assertEquals(screen.getString(R.string.reverse), screen.findViewById<TextView>(R.id.tv_direct).text.toString())
    }

    @Test
    fun alarmCardEncryptionAndVolumeAreWrittenThenReported() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.reply("v4/lock/preventOpen", """[{"k":"28","v":"01","l":"3"}]""")
        // Setting isChecked runs the switch's listener, so no click is needed.
        screen.findViewById<Switch>(R.id.sw2).isChecked = true
        assertEquals(1, sent("v4/lock/preventOpen").getInt("type"))
        assertEquals(3, sent("v4/lock/setCallBack").getInt("setType"))
        // Each write ends in a read cycle, which is awaited before the next write so their
        // requests do not mix.
        reread()

        backend.reply("v4/lock/cardEncryption", """[{"k":"29","v":"01","l":"3"}]""")
        screen.findViewById<Switch>(R.id.sw4).isChecked = true
        assertEquals(1, sent("v4/lock/cardEncryption").getInt("type"))
        // The callback is awaited and found by setType 4 in the raw body, since it may not be sent
        // by the time the switch returns.
        assertTrue(await { backend.last("v4/lock/setCallBack")?.data?.contains("\"setType\":4") == true })
        reread()

        // the volume goes when the thumb is let go
        backend.reply("v4/lock/volume", """[{"k":"2a","v":"05","l":"3"}]""")
        val volume = screen.findViewById<SeekBar>(R.id.sb_volume)
        volume.progress = 5
        // The listener is called directly because no real touch ever ends in the test.
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        assertEquals(5, sent("v4/lock/volume").getInt("type"))
        assertTrue(await { backend.last("v4/lock/setCallBack")?.data?.contains("\"setType\":5") == true })
        // The three attributes reach the lock in the order they were set.
        assertEquals(listOf("28", "29", "2a"), lock.frames.flatMap { it.attrs.keys }.filter { it in setOf("28", "29", "2a") })
        assertTrue(JSONObject(backend.last("v4/lock/setCallBack")!!.data).getInt("result") == 1)
    }

    @Test
    fun factoryResetOverBluetoothThenTheServerIsTold() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.reply("v4/lock/reset", """[{"k":"05","v":"00112233445566778899aabbccddeeff","l":"18"}]""")
        backend.reply("v2/lock/callbackReset", "true")
        screen.click(R.id.fl_resetLock)
        assertEquals(lock.macId, sent("v4/lock/reset").getString("mac_id"))
        assertEquals(lock.macId, sent("v2/lock/callbackReset").getString("mac_id"))
        // The reset value from the server goes to the lock as attribute 05, unchanged.
        assertEquals("00112233445566778899aabbccddeeff", lock.frames.last().attrs["05"])
        // MainActivity is started only after the server has been told of the reset.
        assertTrue(await { shadowOf(screen).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun aResetTheLockRefusesIsNotReported() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.reply("v4/lock/reset", """[{"k":"05","v":"00112233445566778899aabbccddeeff","l":"18"}]""")
        // Attribute 05 is answered with 02 set to 01, which makes the reset fail.
        lock.answer("0a", "02" to "01", on = "05")
        screen.click(R.id.fl_resetLock)
        awaitRequest("v4/lock/reset")
        assertTrue(await { lastToast() == "恢复出厂失败，请确认是否已经是恢复出厂状态了" })
        assertEquals(null, backend.last("v2/lock/callbackReset"))
        // A failed reset neither tells the server nor leaves the screen.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
        // a setting the lock then confirms is reported as that setting, not as the reset
        backend.reply("v4/lock/directionOpenDoor", """[{"k":"27","v":"01","l":"3"}]""")
        screen.click(R.id.fl_direct)
        // The next confirmation is reported with setType 7, so the failed reset does not carry
        // over to it.
        assertEquals(7, sent("v4/lock/setCallBack").getInt("setType"))
        assertEquals(null, backend.last("v2/lock/callbackReset"))
    }

    @Test
    fun abandonTheLockThenBackToTheDeviceList() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.rawReply("v3/lock/abandonLock", """{"code":0,"msg":"ok"}""")
        screen.click(R.id.fl_abandon_lock)
        // cancel first: nothing is sent
        Screens.dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(null, backend.last("v3/lock/abandonLock"))
        screen.click(R.id.fl_abandon_lock)
        Screens.dialog()!!.findViewById<View>(R.id.tv_submit).performClick()
        // lock_id is sent as the form field "37".
        assertEquals("37", awaitRequest("v3/lock/abandonLock").fields["lock_id"])
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAbandonTheServerRefusesKeepsTheScreen() {
        val lock = FakeLock()
        val screen = settled(lock)
        backend.rawReply("v3/lock/abandonLock", """{"code":1,"msg":"请先删除其他用户"}""")
        screen.click(R.id.fl_abandon_lock)
        Screens.dialog()!!.findViewById<View>(R.id.tv_submit).performClick()
        awaitRequest("v3/lock/abandonLock")
        assertEquals("请先删除其他用户", lastToast())
        // A refusal with code 1 shows the server's message and starts no screen.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
    }

    @Test
    fun rowsOpenTheirScreensWithTheLocksExtras() {
        val lock = FakeLock()
        // the lock read is let finish: its late answer would reach the next test
        val screen = settled(lock)
        // Clicks a row and returns the intent it started.
        fun opened(row: Int) = screen.click(row).let { shadowOf(screen).nextStartedActivity }
        opened(R.id.fl_remote).let {
            assertEquals(RemoteActivity::class.java.name, it.component!!.className)
            assertEquals(listOf(37, lock.macId), listOf(it.getIntExtra("lock", 0), it.getStringExtra("mac")))
        }
        opened(R.id.fl_update_lock_time).let {
            assertEquals(LockTimeActivity::class.java.name, it.component!!.className)
            // LockTimeActivity receives lora "0", and WifiActivity below receives type "0".
            assertEquals(listOf(lock.macId, "0"), listOf(it.getStringExtra("mac"), it.getStringExtra("lora")))
        }
        opened(R.id.fl_update_version).let {
            assertEquals(UpdateLockVersionActivity::class.java.name, it.component!!.className)
            assertEquals(listOf("1.0", lock.macId, lock.name), listOf("version", "mac", "bluetooth").map { k -> it.getStringExtra(k) })
        }
        opened(R.id.fl_about).let {
            assertEquals(DeviceInfoActivity::class.java.name, it.component!!.className)
            // manage_id and is_admin are passed on to the details screen.
            assertEquals(listOf(5, 1), listOf(it.getIntExtra("manage_id", 0), it.getIntExtra("is_admin", 0)))
        }
        opened(R.id.fl_move_admin).let {
            assertEquals(listOf(MoveLockAdminActivity::class.java.name, lock.macId), listOf(it.component!!.className, it.getStringExtra("mac_id")))
        }
        opened(R.id.fl_wifi).let {
            assertEquals(WifiActivity::class.java.name, it.component!!.className)
            assertEquals(listOf(lock.macId, "0"), listOf(it.getStringExtra("mac"), it.getStringExtra("type")))
        }
        // the LoRa gateway picked (LoraActivity, area 10) is shown
        screen.click(R.id.fl_lora)
        val lora = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(listOf(LoraActivity::class.java.name, 37), listOf(lora.component!!.className, lora.getIntExtra("id", 0)))
        // The gateway name comes back under "lora" and is shown in tv_lora.
        shadowOf(screen).receiveResult(lora, Activity.RESULT_OK, Intent().putExtra("lora", "LR-01"))
        assertEquals("LR-01", screen.findViewById<TextView>(R.id.tv_lora).text.toString())
        // a ladder has the floors row instead of remote opening
        leave(screen)
        backend.requests().clear()
        val ladder = open<LockSettingActivity>(settingsIntent(lock, ladder = 1))
        // With ladder 1 the remote row is hidden.
        assertEquals(View.GONE, ladder.findViewById<View>(R.id.fl_remote).visibility)
        ladder.click(R.id.fl_ladder)
        val floors = shadowOf(ladder).nextStartedActivity
        assertEquals(LadderSetActivity::class.java.name, floors.component!!.className)
        assertEquals(37, floors.getIntExtra("id", 0))
        // the ladder's lock read is let finish too
        assertTrue(await { backend.requests().count { it.path == "v4/lock/lockSet" } == 3 && backend.requests().count { it.path == "v2/lock/info" } >= 2 })
    }

    @Test
    fun aUserWhoIsNotAdminSeesNoSettings() {
        // No lock answer and no settings-read frame are queued, since a non-admin should cause
        // neither.
        storeUser()
        val lock = FakeLock()
        backend.reply("v2/lock/info", settings())
        val screen = open<LockSettingActivity>(settingsIntent(lock, admin = 0))
        awaitRequest("v2/lock/info")
        for (row in listOf(R.id.fl1, R.id.fl2, R.id.fl_direct, R.id.fl_resetLock, R.id.fl_abandon_lock, R.id.fl_update_version, R.id.fl_wifi))
            assertEquals(View.GONE, screen.findViewById<View>(row).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fl_about).visibility)
        // No settings read is requested and no frame reaches the lock.
        assertEquals(null, backend.last("v4/lock/lockSetInfo"))
        assertTrue(lock.frames.isEmpty())
    }
}
