/*
 * Tests remote opening on RemoteActivity for lock 37. remote() queues the last-open-time reply and
 * opens the screen, then checks the request and tv_time. Tapping tv_open posts
 * setRemoteOpenLockTime and shows a waiting text. After that, the screen asks getRemoteOpenRes
 * every three seconds of main-looper time. A "0" answer keeps it waiting and a "1" answer shows
 * success. Ten unanswered polls end in failure with a dialog. In that case, and after a refused
 * command, no further poll is made.
 */
package com.soltevel.coslock.jobs.settings

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.RemoteActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Remote opening of a Wi-Fi lock (RemoteActivity, with the extras LockSettingActivity's fl_remote gives). */
class RemoteTest : SetTest() {

    private fun remote(): RemoteActivity {
        storeUser()
        // Queued before opening because the screen asks for the time while it starts, and the
        // reply's data string is shown in tv_time unchanged.
        backend.reply("v4/lock/getRemoteOpenLockTime", "\"2026-12-15 08:00:00\"")
        val screen = open<RemoteActivity>(Intent(Screens.app, RemoteActivity::class.java).putExtra("lock", 37).putExtra("mac", "AA:BB:CC:DD:EE:FF"))
        assertEquals(37, sent("v4/lock/getRemoteOpenLockTime").getInt("lock_id"))
        assertEquals("2026-12-15 08:00:00", screen.findViewById<TextView>(R.id.tv_time).text.toString())
        return screen
    }

    /** Three seconds pass: the screen asks the server whether the lock has opened. */
    private fun nextPoll() {
        // Clearing first means the awaitRequest below can only match a poll made during this
        // three-second step, not an earlier one.
        backend.requests().clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitRequest("v4/lock/getRemoteOpenRes")
    }

    @Test
    fun theCommandIsSentThenTheResultIsAwaited() {
        val screen = remote()
        backend.reply("v4/lock/getRemoteOpenRes", "\"0\"")
        screen.click(R.id.tv_open)
        val command = sent("v4/lock/setRemoteOpenLockTime")
        assertEquals(37, command.getInt("lock_id"))
        // The test does not check a fixed value here: the open_time the command carried must be
        // the text the screen now shows.
        assertEquals(command.getString("open_time"), screen.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals("等待门锁响应", screen.findViewById<TextView>(R.id.tv_result).text.toString())
        nextPoll()
        assertEquals("等待门锁响应", screen.findViewById<TextView>(R.id.tv_result).text.toString())
        // Once the reply turns to "1", the next poll switches the result text to success and
        // toasts it.
        backend.reply("v4/lock/getRemoteOpenRes", "\"1\"")
        nextPoll()
        assertEquals("开锁成功", screen.findViewById<TextView>(R.id.tv_result).text.toString())
        assertEquals("开锁成功", lastToast())
    }

    @Test
    fun aLockThatNeverAnswersFailsAfterThirtySeconds() {
        val screen = remote()
        backend.reply("v4/lock/getRemoteOpenRes", "\"0\"")
        screen.click(R.id.tv_open)
        awaitRequest("v4/lock/setRemoteOpenLockTime")
        // Ten three-second polls, all answered "0", add up to the thirty seconds in the test's
        // name.
        repeat(10) { nextPoll() }
        assertEquals("开锁失败", screen.findViewById<TextView>(R.id.tv_result).text.toString())
        assertTrue(Screens.dialog() != null)
        // no further polling
        backend.requests().clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, backend.last("v4/lock/getRemoteOpenRes"))
    }

    @Test
    fun aRefusedCommandIsShown() {
        val screen = remote()
        refuse("v4/lock/setRemoteOpenLockTime", "门锁未联网")
        screen.click(R.id.tv_open)
        awaitRequest("v4/lock/setRemoteOpenLockTime")
        assertEquals("门锁未联网", lastToast())
        // A refused command must not start polling, so a full poll interval passes and no result
        // request is recorded.
        backend.requests().clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, backend.last("v4/lock/getRemoteOpenRes"))
    }
}
