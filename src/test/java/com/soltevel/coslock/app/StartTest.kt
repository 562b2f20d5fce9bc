/*
 * Checks how the program starts, on the AppTest base: a first run shows the privacy dialog and
 * opens password login once it is agreed to, while a stored user passes the version request and
 * reaches home. Separately, every layout file must inflate with the app theme.
 */
package com.soltevel.coslock.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartTest : AppTest() {

    @Test
    fun firstRunAgreesToPrivacyAndReachesLogin() {
        val welcome = Screens.launch()
        assertTrue(welcome is WelcomeActivity)
        // With no stored agreement, the welcome screen shows the privacy dialog, and fl_sure
        // agrees to it.
        val agree = Screens.dialog()!!.findViewById<android.view.View>(R.id.fl_sure)
        agree.performClick()
        assertEquals(PswdLoginActivity::class.java, Screens.follow(welcome)!!.javaClass)
    }

    @Test
    fun storedUserReachesHome() {
        storeUser()
        backend.reply("app/version", """{"version":88,"down_url":"","is_force":0}""")
        val welcome = Screens.launch()
        // This request is answered and its answer handled before follow reads the started
        // activity.
        awaitRequest("app/version")
        assertEquals(MainActivity::class.java, Screens.follow(welcome)!!.javaClass)
    }

    @Test
    fun everyLayoutInflates() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(Screens.app, R.style.AppTheme))
        for (file in File("src/main/res/layout").list()!!) {
            val name = file.removeSuffix(".xml")
            // Each file name is read as the R.layout field of the same name, so any layout that
            // throws on inflation fails the test.
            inflater.inflate(R.layout::class.java.getField(name).getInt(null), null)
        }
    }
}
