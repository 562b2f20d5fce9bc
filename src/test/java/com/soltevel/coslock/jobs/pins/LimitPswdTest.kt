/*
 * Runs the PIN screen for one lock under Robolectric. Each test opens the screen, either through
 * the lock screen's time-limit function or with the extras that start sets. It then fills in the
 * note and the PIN kind and scripts the server's reply before the click that sends the request.
 * Finally it checks the request fields and the dialog, toast, clipboard or intent that follows.
 * start and shown are shared by the tests, and forgetRequests separates rounds within one test.
 * Both the time-limited kind and the permanent, one-time and custom kinds are covered, along with
 * their refusals.
 */
package com.soltevel.coslock.jobs.pins

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.LimitPswdActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.users.UsersTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** PINs made by the server or chosen by the admin (LimitPswdActivity, "限时密码" of the lock screen). */
class LimitPswdTest : UsersTest() {

    /** The screen as the lock screen's timelimitedClick opens it. */
    private fun start(lock: FakeLock) = open(LimitPswdActivity::class.java, Bundle().apply {
        // The values match the lock reached through the lock screen in the first test: lock 37,
        // group 一楼, name 前门. mac_id and bluetooth come from the FakeLock, so the screen addresses
        // that fake.
        putInt("isAdmin", 1); putString("lora", "0"); putInt("gateway", 0); putInt("isWifi", 0)
        putInt("isAccessControl", 0); putInt("lock_id", 37); putString("lock_name", "前门"); putString("mac_id", lock.macId)
        putString("group", "一楼"); putString("notice", ""); putString("bluetooth", lock.name)
    })

    /** The PIN dialog's text. */
    private fun shown() = dialogWith(R.id.tv_pswd)!!.findViewById<TextView>(R.id.tv_pswd).text.toString()

    @Test
    fun aTimeLimitedPinFromTheLockScreenIsShownAndCopied() {
        storeUser()
        // Reaching the screen through the lock screen's function also checks the navigation, which
        // the class assertion below confirms.
        val screen = lockScreen(FakeLock()).function(R.string.time_limit_pin)
        assertEquals(LimitPswdActivity::class.java, screen.javaClass)
        val from = screen.findViewById<TextView>(R.id.tv_startTime).text.toString()
        val to = screen.findViewById<TextView>(R.id.tv_endTime).text.toString()
        // The default start depends on the clock, so only its whole-hour ending is checked.
        assertTrue(from.endsWith(":00:00"))
        screen.type(R.id.et_note, "保洁")
        // The reply body is a bare JSON string, the generated PIN itself.
        backend.reply("v2/lock/limited/password", "\"802145\"")
        screen.click(R.id.bnt_create)
        val asked = sent(awaitRequest("v2/lock/limited/password"))
        // Type 1 is the time-limited kind; the second test expects 2 for permanent and 3 for
        // one-time.
        assertEquals(1, asked["type"].asInt)
        assertEquals(37, asked["lock_id"].asInt)
        assertEquals("保洁", asked["note"].asString)
        // Both times are sent exactly as the text the screen displays.
        assertEquals(from, asked["startTime"].asString)
        assertEquals(to, asked["endTime"].asString)
        val text = shown()
        // The dialog text must hold the PIN, the window written as "from - to", the group and the
        // lock name. The text is the assertion message, so a failure prints it.
        assertTrue(text, text.contains("802145") && text.contains("$from - $to") && text.contains("一楼") && text.contains("前门"))
        dialogWith(R.id.tv_pswd)!!.findViewById<android.view.View>(R.id.btn_sure).performClick()
        // Confirming the dialog copies the same text that was displayed.
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    fun permanentAndOneTimePinsNeedANoteAndCanBeSentBySms() {
        storeUser()
        val screen = start(FakeLock())
        // A permanent PIN with an empty note is refused with the set_note_name toast, and the null
        // last request shows nothing was sent.
        screen.click(R.id.ll_forever)
        screen.click(R.id.bnt_create)
        assertEquals(screen.getString(R.string.set_note_name), lastToast())
        assertNull(backend.last("v2/lock/limited/password"))

        screen.type(R.id.et_note, "家人")
        backend.reply("v2/lock/limited/password", "\"551234\"")
        screen.click(R.id.bnt_create)
        val forever = sent(awaitRequest("v2/lock/limited/password"))
        assertEquals(2, forever["type"].asInt)
        // A permanent PIN sends startTime as the string "0" instead of a date.
        assertEquals("0", forever["startTime"].asString)
        assertTrue(shown().contains(screen.getString(R.string.lock_time_type_forever)))

        // Earlier requests are cleared so that awaitRequest matches this round's request.
        forgetRequests()
        screen.click(R.id.ll_single)
        backend.reply("v2/lock/limited/password", "\"661234\"")
        screen.click(R.id.bnt_create)
        assertEquals(3, sent(awaitRequest("v2/lock/limited/password"))["type"].asInt)
        val text = shown()
        assertTrue(text.contains("661234") && text.contains(screen.getString(R.string.lock_time_type_single)))
        // The SMS button starts an ACTION_SENDTO intent with no number ("smsto:") and the dialog
        // text as sms_body.
        dialogWith(R.id.tv_pswd)!!.findViewById<android.view.View>(R.id.btn_sms).performClick()
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:", sms.data.toString())
        assertEquals(text, sms.getStringExtra("sms_body"))

        forgetRequests()
        // A refusal's message is shown verbatim as the toast.
        refuse("v2/lock/limited/password", "密码已用完")
        screen.click(R.id.bnt_create)
        awaitRequest("v2/lock/limited/password")
        assertEquals("密码已用完", lastToast())
    }

    @Test
    fun aTimeLimitedPinStartsWithinADayOfNow() {
        storeUser()
        val screen = start(FakeLock())
        screen.type(R.id.et_note, "保洁")
        // A start far more than a day ahead is refused with over_now_time before any request.
        screen.type(R.id.tv_startTime, "2099-01-01 08:00:00")
        screen.click(R.id.bnt_create)
        assertEquals(screen.getString(R.string.over_now_time), lastToast())
        assertNull(backend.last("v2/lock/limited/password"))
    }

    @Test
    fun aCustomPinIsAddedAndWrittenOverBluetooth() {
        storeUser()
        val lock = FakeLock()
        val screen = start(lock)
        screen.click(R.id.ll_custom)
        screen.type(R.id.et_note, "访客")
        screen.type(R.id.et_pwd, "2468")
        screen.click(R.id.bnt_create)
        // Creating a custom PIN first asks how to sync. Choosing Bluetooth with a four-digit PIN
        // gives the six-digit toast.
        chooseSync(R.id.tv_ble)
        assertEquals(screen.getString(R.string.plz_input_pwd_6), lastToast())

        screen.type(R.id.et_pwd, "246810")
        // The chain runs in order: addPassword returns password_id 11, callbackPassword is
        // acknowledged, syncManager returns one lock-data item, and syncManagernotify follows.
        backend.reply("v4/lock/addPassword", """{"is_update":0,"sendLockData":[],"password_id":11}""")
        backend.reply("v4/lock/callbackPassword", "\"\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"07","v":"2468100000000000","l":"10"}]}""")
        backend.reply("v4/lock/syncManagernotify", "\"\"")
        screen.click(R.id.bnt_create)
        chooseSync(R.id.tv_ble)
        val added = sent(awaitRequest("v4/lock/addPassword"))
        assertEquals("246810", added["password"].asString)
        assertEquals("访客", added["note"].asString)
        // The custom PIN is added with start_time 0.
        assertEquals(0, added["start_time"].asInt)
        // The password_id from addPassword's reply (11) is echoed to callbackPassword.
        assertEquals(11, sent(awaitRequest("v4/lock/callbackPassword"))["password_id"].asInt)
        awaitRequest("v4/lock/syncManagernotify")
        // Only the k and v of the single sendLockData item arrive as the attributes of the lock's
        // "0a" message; l is not among them.
        assertEquals(listOf(mapOf("07" to "2468100000000000")), lock.sent("0a").map { it.attrs })
        // On success the screen closes and add_success is toasted.
        assertTrue(await { screen.isFinishing })
        assertEquals(screen.getString(R.string.add_success), lastToast())
    }
}
