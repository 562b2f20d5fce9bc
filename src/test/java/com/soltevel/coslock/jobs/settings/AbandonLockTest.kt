/*
 * Opens the abandon-lock screen with a fixed MAC and walks its confirmation flow. An empty
 * password gives a toast and no dialog. A typed password brings a dialog whose tv_sure sends
 * appAbandonLock with the mac_id and adminPassWord. Success starts MainActivity, while a refusal
 * toasts the server's message and starts nothing.
 */
package com.soltevel.coslock.jobs.settings

import android.content.Intent
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AbandonLockActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Abandoning a lock with the admin password (AbandonLockActivity: nothing starts it, so an intent with its "mac_id"). */
class AbandonLockTest : SetTest() {

    private fun abandon(): AbandonLockActivity {
        storeUser()
        return open(Intent(Screens.app, AbandonLockActivity::class.java).putExtra("mac_id", "AA:BB:CC:DD:EE:FF"))
    }

    @Test
    fun thePasswordIsConfirmedThenTheLockIsGivenUp() {
        val screen = abandon()
        screen.click(R.id.tv_sure)
        assertEquals("请输入密码", lastToast())
        // No confirmation dialog appears until a password is typed.
        assertTrue(Screens.dialog() == null)
        backend.reply("v3/lock/appAbandonLock", "{}")
        screen.type(R.id.et_pwd, "123456")
        screen.click(R.id.tv_sure)
        Screens.dialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        val sent = sent("v3/lock/appAbandonLock")
        // The request carries the MAC from the intent and the typed password.
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", "123456"), listOf(sent.getString("mac_id"), sent.getString("adminPassWord")))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPasswordIsSaidAndTheScreenStays() {
        val screen = abandon()
        refuse("v3/lock/appAbandonLock", "管理员密码错误")
        screen.type(R.id.et_pwd, "000000")
        screen.click(R.id.tv_sure)
        Screens.dialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        awaitRequest("v3/lock/appAbandonLock")
        assertEquals("管理员密码错误", lastToast())
        // After a refusal no activity is started.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }
}
