/*
 * Runs the PIN editor on PIN 4 with a two-hour window starting 2030/01/01 08:00. Saving sends
 * updatePassword with the id, note and window, and a successful save closes the screen. An empty
 * note is refused before any request. With the limit switched off, both times go out as 0, and a
 * refusal leaves the screen open with the server's message.
 */
package com.soltevel.coslock.jobs.pins

import android.os.Bundle
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.UpdatePinInfoActivity
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Changing a PIN's note and validity (UpdatePinInfoActivity, a row of the PIN list). */
class UpdatePinInfoTest : UsersTest() {

    private val from = Util.String2Integer("2030/01/01 08:00", 8)

    /** The screen as PinManageActivity's row opens it. */
    private fun start(custom: Int = 1) = open(UpdatePinInfoActivity::class.java, Bundle().apply {
        // end is from + 7200, two hours after the start.
        putInt("start", from); putInt("end", from + 7200); putString("note", "保洁"); putInt("id", 4)
        putInt("custom", custom); putString("pwd", "123456")
    })

    @Test
    fun noteAndWindowAreSaved() {
        storeUser()
        val screen = start()
        assertEquals("123456", screen.findViewById<TextView>(R.id.et_pwd).text.toString())
        // The stored start is shown as yyyy/MM/dd HH:mm.
        assertEquals("2030/01/01 08:00", screen.findViewById<TextView>(R.id.tv_from).text.toString())
        screen.type(R.id.et_note, "钟点工")
        screen.type(R.id.tv_to, "2030/01/03 18:00")
        backend.reply("v4/lock/updatePassword", """{"is_update":0,"sendLockData":[]}""")
        screen.click(R.id.tv_sure)
        val saved = sent(awaitRequest("v4/lock/updatePassword"))
        assertEquals(4, saved["password_id"].asInt)
        assertEquals("钟点工", saved["note"].asString)
        // The start is not edited, so it goes out unchanged.
        assertEquals(from, saved["start_time"].asInt)
        assertEquals(Util.String2Integer("2030/01/03 18:00", 8), saved["end_time"].asInt)
        assertTrue(await { screen.isFinishing })
    }

    @Test
    fun anEmptyNoteIsRefusedAndWithoutALimitNoWindowIsSent() {
        storeUser()
        val screen = start()
        screen.type(R.id.et_note, "")
        screen.click(R.id.tv_sure)
        assertEquals(screen.getString(R.string.content_is_empty), lastToast())
        assertNull(backend.last("v4/lock/updatePassword"))

        screen.type(R.id.et_note, "保洁")
        // The screen opens with a window, so this click turns the limit off.
        screen.click(R.id.switch_limit)
        refuse("v4/lock/updatePassword", "密码不存在")
        screen.click(R.id.tv_sure)
        val saved = sent(awaitRequest("v4/lock/updatePassword"))
        assertEquals(0, saved["start_time"].asInt)
        assertEquals(0, saved["end_time"].asInt)
        assertEquals("密码不存在", lastToast())
        // After a refusal the screen stays open.
        assertFalse(screen.isFinishing)
    }
}
