/*
 * Covers the splash screen started by Screens.launch(): the privacy dialog with its links and
 * refusal, the update dialog driven by the app/version reply, and a 403 answer that ends the
 * session. updateOffered() stores a user and clears the recorded requests. It then sets a version
 * reply with the given is_force flag, launches, waits for the version check and returns the splash
 * together with the dialog then on screen. The tests press that dialog's buttons and inspect the
 * started intents in the order they were started.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.activity.WebActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The splash: privacy consent and its refusal, the update offer, the expired token. */
class StartJobsTest : AppTest() {

    private fun updateOffered(force: Int): Pair<Activity, AlertDialog> {
        storeUser()
        // Clearing lets awaitRequest match this launch's version check rather than an earlier one;
        // anUpdateMayBeRefusedUnlessForced calls this twice.
        backend.requests().clear()
        // is_force 0 or 1 decides whether the negative button and cancelling are offered.
        backend.reply("app/version", """{"version":89,"down_url":"http://127.0.0.1:18080/app.apk","is_force":$force}""")
        val welcome = Screens.launch()
        awaitRequest("app/version")
        return welcome to Screens.dialog() as AlertDialog
    }

    @Test
    fun refusingPrivacyReadsThePagesThenGoesToLoginAndAsksAgain() {
        val welcome = Screens.launch()
        val dialog = Screens.dialog()!!
        dialog.findViewById<View>(R.id.tv_pp).performClick()
        assertEquals(WebActivity::class.java.name, Acct.started(welcome)!!.component!!.className)
        // Both links start WebActivity; this check reads the url extra of the second one.
        dialog.findViewById<View>(R.id.tv_ua).performClick()
        assertEquals(Constants.USER_AGREEMENT_EN, Acct.started(welcome)!!.getStringExtra("url"))

        dialog.findViewById<View>(R.id.refuse).performClick()

        assertEquals(PswdLoginActivity::class.java.name, Acct.started(welcome)!!.component!!.className)
        assertTrue(welcome.isFinishing)
        // Refusing leaves PRI at 0, which is what the test's "asks again" rests on.
        assertEquals(0, UserPreference.getInt(UserPreference.PRI, 0))
    }

    @Test
    fun acceptingAnUpdateOpensTheDownloadThenGoesHome() {
        val (welcome, dialog) = updateOffered(force = 0)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()

        val started = Acct.allStarted()
        // Exactly two intents must be started, the download view first and then the main screen;
        // the failure message lists them.
        assertEquals(started.toString(), 2, started.size)
        assertEquals(Intent.ACTION_VIEW, started[0].action)
        assertEquals("http://127.0.0.1:18080/app.apk", started[0].dataString)
        assertEquals(MainActivity::class.java.name, started[1].component!!.className)
    }

    @Test
    fun anUpdateMayBeRefusedUnlessForced() {
        val (welcome, dialog) = updateOffered(force = 0)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Screens.idle()
        assertEquals(MainActivity::class.java.name, Acct.started(welcome)!!.component!!.className)

        val (_, forced) = updateOffered(force = 1)
        // When the update is forced, the negative button is not visible and the dialog cannot be
        // cancelled.
        assertNotEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun anExpiredTokenEndsTheSessionOnLogin() {
        storeUser()
        // Unlike reply, which is given only the payload, rawReply is given the whole body, so code
        // 403 and msg can be set.
        backend.rawReply("v4/lockList", """{"code":403,"msg":"Token已过期"}""")
        val main = Screens.start(Intent(Screens.app, MainActivity::class.java))

        // await polls because the reply arrives after start() has returned; the toast is the
        // server msg with a suffix appended.
        assertTrue(await { Acct.toasted("Token已过期,登录失效") })
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))
        assertTrue(main.isFinishing)
        val next = Acct.allStarted().map { it.component!!.className }
        assertTrue(next.toString(), PswdLoginActivity::class.java.name in next)
    }
}
