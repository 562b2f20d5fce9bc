/*
 * Opens a lock from the home screen's device list as a non-admin whose manageStatus is 3, and
 * checks that a ResultActivity appears instead of the lock screen. It checks the failure reason,
 * the lock's note as the title, and that going back finishes the screen without the fake lock ever
 * being contacted.
 */
package com.soltevel.coslock.jobs.open

import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.ResultActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.jobs.open.OpenScreens.openFromList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The result screen the device list shows a user who may not open the lock. */
class ResultScreenTest : AppTest() {

    @Test
    fun expiredUserSeesWhyTheLockWontOpen() {
        storeUser()
        val lock = FakeLock()
        // admin 0 and status 3 go into the v4/lockList entry that openFromList taps.
        val result = openFromList(OpenScreens.device(lock, admin = 0, status = 3))
        assertTrue(result is ResultActivity)
        assertEquals(result.getString(R.string.open_time_out), result.findViewById<TextView>(R.id.tv_fail_reason).text.toString())
        assertEquals("前门", result.findViewById<TextView>(R.id.tv_tittle).text.toString())
        result.click(R.id.rl_back)
        assertTrue(result.isFinishing)
        // The lock got no frames and no connection, so this path never talks to the lock.
        assertTrue(lock.frames.isEmpty() && !lock.connected)
    }
}
