/*
 * Exercises a lock's PIN list, fed from passwordList pages that pin and page build in the server's
 * format. The tests check the rows and the admin tab, and the extras passed to the add and edit
 * screens. They also delete a PIN over Bluetooth or through the gateway and set or cancel duress
 * from a row's swipe menu. A delete follows a fixed order: deletePassword, then callbackPassword.
 * Next comes either syncManager, syncManagernotify and a write to the lock, or syncCardAndPassword
 * plus a relay message. The list then reloads. Each test scripts the replies before the tap that
 * starts the step.
 */
package com.soltevel.coslock.jobs.pins

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddPinAdmianActivity
import com.soltevel.coslock.activity.PinManageActivity
import com.soltevel.coslock.activity.UpdatePinInfoActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens.row
import com.soltevel.coslock.app.Screens.rows
import com.soltevel.coslock.jobs.users.UsersTest
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The PINs of a lock (PinManageActivity, "密码" in the lock screen's functions). */
class PinManageTest : UsersTest() {

    /**
     * A fixed 2030 start keeps the formatted row window predictable.
     */
    private val start = Util.String2Integer("2030/01/01 08:00", 8)

    /**
     * uid is id + 100 and the password is "12345" plus the id, so pin(1, ...) yields 123451. A
     * from of 0 means no window (end 0); otherwise the window lasts one hour, giving the
     * "08:00-09:00" row.
     */
    private fun pin(id: Int, note: String, from: Int = 0, coercion: Int = 0) = """
        {"uid":${id + 100},"password_id":$id,"password":"12345$id","note":"$note","avatar":"","start_time":$from,
         "end_time":${if (from == 0) 0 else from + 3600},"is_custom":1,"is_coercion":$coercion}"""

    /**
     * current_page equals last_page, so each reply is a single page.
     */
    private fun page(vararg pins: String) = """{"current_page":1,"last_page":1,"data":[${pins.joinToString(",")}]}"""

    /** The screen as the lock screen's pinClick opens it. */
    private fun start(lock: FakeLock, gateway: Int = 0) = open(PinManageActivity::class.java, Bundle().apply {
        // id 5 comes back as manage_id when the admin PINs are listed.
        putSerializable("device", deviceBean(lock)); putInt("id", 5); putInt("lock_id", 37); putString("lora", "0")
        putInt("gateway", gateway); putInt("isWifi", 0); putInt("isAccessControl", 0)
    }) as PinManageActivity

    @Test
    fun pinsAndAdministratorPinsFromTheLockScreen() {
        storeUser()
        val lock = FakeLock()
        // One PIN has a window and the other has none, giving one dated row and one permanent row.
        backend.reply("v4/lock/passwordList", page(pin(1, "12-保洁", start), pin(2, "孩子")))
        val screen = lockScreen(lock).function(R.string.pin)
        assertEquals(PinManageActivity::class.java, screen.javaClass)
        val asked = sent(awaitRequest("v4/lock/passwordList"))
        assertEquals(lock.macId, asked["mac_id"].asString)
        assertEquals(1, asked["page"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(listOf("12-保洁", "孩子"), rows(list, R.id.tv_note))
        // Windows are shown as yy/MM/dd HH:mm pairs; a PIN starting at 0 shows the forever string
        // instead.
        assertEquals(listOf("30/01/01 08:00-30/01/01 09:00", screen.getString(R.string.lock_time_type_forever)),
            rows(list, R.id.tv_ispay))

        backend.reply("v4/lock/lockManagerList", """[{"manager_id":3,"uid":12,"type":1,"password":"876543","nickname":"张三","avatar":""}]""")
        screen.click(R.id.ll_admin)
        val admins = sent(awaitRequest("v4/lock/lockManagerList"))
        assertEquals(5, admins["manage_id"].asInt)
        assertEquals(1, admins["type"].asInt)
        // An admin row's note starts with the nickname and a dash.
        assertTrue(rows(list, R.id.tv_note).single().startsWith("张三-"))
    }

    @Test
    fun addOrEditAPin() {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/passwordList", page(pin(1, "12-保洁", start)))
        val screen = start(lock)
        awaitRequest("v4/lock/passwordList")
        screen.click(R.id.iv_add)
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(AddPinAdmianActivity::class.java.name, add.component!!.className)
        assertEquals(lock.macId, add.getStringExtra("mac_id"))
        assertEquals(37, add.getIntExtra("lock_id", 0))
        assertEquals("0", add.getStringExtra("lora"))

        // Tapping a row opens the editor. The note "12-保洁" arrives as "保洁", the part after the
        // dash, along with the id, start_time and password.
        row(screen.findViewById(R.id.recyclerview), 0).findViewById<android.view.View>(R.id.fl_main).performClick()
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(UpdatePinInfoActivity::class.java.name, edit.component!!.className)
        assertEquals("保洁", edit.getStringExtra("note"))
        assertEquals(1, edit.getIntExtra("id", 0))
        assertEquals(start, edit.getIntExtra("start", 0))
        assertEquals("123451", edit.getStringExtra("pwd"))
    }

    @Test
    fun deleteAPinOverBluetoothSyncsTheLock() {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/passwordList", page(pin(1, "保洁"), pin(2, "孩子")))
        val screen = start(lock)
        awaitRequest("v4/lock/passwordList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
        // Swiping row 1 offers delete and set-as-coercion; tapMenu(0) picks delete.
        assertEquals(listOf(screen.getString(R.string.delete), screen.getString(R.string.set_as_coercion)), swipe(list, 1))
        tapMenu(0)
        backend.reply("v4/lock/deletePassword", """{"is_update":0,"sendLockData":[],"password_id":2}""")
        backend.reply("v4/lock/callbackPassword", "\"\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"07","v":"0102030405060708","l":"10"}]}""")
        backend.reply("v4/lock/syncManagernotify", "\"\"")
        // Requests are cleared and the shorter list is scripted before the sync choice, so the
        // reload awaited at the end is the one after the delete.
        forgetRequests()
        backend.reply("v4/lock/passwordList", page(pin(1, "保洁")))
        chooseSync(R.id.tv_ble)
        val deleted = sent(awaitRequest("v4/lock/deletePassword"))
        assertEquals(2, deleted["password_id"].asInt)
        assertEquals(lock.macId, deleted["mac_id"].asString)
        val callback = sent(awaitRequest("v4/lock/callbackPassword"))
        // The callback names the action as "remove" for the deleted id.
        assertEquals("remove", callback["callback_type"].asString)
        assertEquals(2, callback["password_id"].asInt)
        // lock_id goes to syncManager as the string "37", whereas other requests send it as a
        // number.
        assertEquals("37", sent(awaitRequest("v4/lock/syncManager"))["lock_id"].asString)
        awaitRequest("v4/lock/syncManagernotify")
        // The single syncManager item reaches the lock as one "0a" message carrying its k and v.
        assertEquals(listOf(mapOf("07" to "0102030405060708")), lock.sent("0a").map { it.attrs })
        awaitRequest("v4/lock/passwordList")
        assertEquals(listOf("保洁"), rows(list, R.id.tv_note))
    }

    @Test
    fun deleteAPinThroughTheGatewayAsksTheRelay() {
        storeUser()
        val lock = FakeLock(inRange = false)
        backend.reply("v4/lock/passwordList", page(pin(1, "保洁")))
        val screen = start(lock, gateway = 1)
        awaitRequest("v4/lock/passwordList")
        swipe(screen.findViewById(R.id.recyclerview), 0)
        tapMenu(0)
        backend.reply("v4/lock/deletePassword", """{"is_update":0,"sendLockData":[],"password_id":1}""")
        backend.reply("v4/lock/callbackPassword", "\"\"")
        backend.reply("v4/lock/syncCardAndPassword", "\"\"")
        // relayHeard collects the relay lines logged while the block runs. The test expects
        // exactly one line, the one asserted below.
        val heard = relayHeard {
            chooseSync(R.id.tv_gateway)
            val sync = sent(awaitRequest("v4/lock/syncCardAndPassword"))
            assertEquals(37, sync["lock_id"].asInt)
            forgetRequests()
            // later steps the main looper 200 ms at a time, for up to five seconds of wall time,
            // until the delayed list reload is requested.
            assertTrue(later { backend.last("v4/lock/passwordList") != null })
        }
        assertEquals("[relay] 3_37 -> 1", heard)
    }

    @Test
    fun duressModeIsSetAndCancelled() {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/passwordList", page(pin(1, "保洁")))
        val screen = start(lock)
        awaitRequest("v4/lock/passwordList")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
        swipe(list, 0)
        backend.reply("v4/lock/setCoercionStatus", "\"\"")
        tapMenu(1)
        val set = sent(awaitRequest("v4/lock/setCoercionStatus"))
        assertEquals(1, set["password_id"].asInt)
        // Setting duress sends is_coercion 1 and turns the note red.
        assertEquals(1, set["is_coercion"].asInt)
        val note = row(list, 0).findViewById<TextView>(R.id.tv_note)
        assertEquals(screen.getColor(R.color.red), note.currentTextColor)

        // Once set, the second swipe action becomes cancel_coercive_mode.
        assertEquals(screen.getString(R.string.cancel_coercive_mode), swipe(list, 0)[1])
        forgetRequests()
        refuse("v4/lock/setCoercionStatus", "锁不在线")
        tapMenu(1)
        assertEquals(0, sent(awaitRequest("v4/lock/setCoercionStatus"))["is_coercion"].asInt)
        assertEquals("锁不在线", lastToast())
        // The refused cancel still sends is_coercion 0 and toasts the message, but the note stays
        // red.
        assertEquals(screen.getColor(R.color.red), row(list, 0).findViewById<TextView>(R.id.tv_note).currentTextColor)
    }
}
