/*
 * Tests handing admin rights over a lock to another user, in two flows. In one,
 * MoveLockAdminActivity transfers a single lock. In the other, AdminLocksActivity picks several
 * locks and passes them to MoveLocksAdminActivity. Both flows use the same two helpers: search
 * presets a reply holding only Wang and returns the fields of the search request, and confirm taps
 * Wang's transfer button and answers the password dialog. Each transfer is checked through the
 * decrypted transferManage request and the screen that follows it.
 */
package com.soltevel.coslock.jobs.addlock

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AdminLocksActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.MoveLockAdminActivity
import com.soltevel.coslock.activity.MoveLocksAdminActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.addlock.Adds.sent
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Handing a lock, or several, to another user found by phone number or user id. */
class TransferTest : AppTest() {

    @Before
    @After
    fun close() = Adds.closeAll()

    private fun Activity.list() = findViewById<RecyclerView>(Adds.LIST)

    /**
     * The only user the search reply ever returns. Its uid, 21, is the id looked up by number.
     */
    private val wang = """{"uid":21,"mobile":"13900000000","nickname":"小王","avatar":"","is_auth":1}"""

    /** The person types [text] and the server finds Wang; returns what the app asked. */
    private fun search(screen: Activity, text: String): Map<String, String> {
        // The reply is set before typing because typing into et_mobile sends the search.
        backend.reply("v2/search/user", """{"current_page":1,"last_page":1,"data":[$wang]}""")
        screen.type(R.id.et_mobile, text)
        val asked = sent(awaitRequest("v2/search/user"))
        assertEquals(listOf("小王"), Screens.rows(screen.list(), R.id.tv_name))
        // Only these four fields are returned, so each test compares them as one map.
        return listOf("mobile", "searchUid", "page", "pageSize").associateWith { asked[it].asString }
    }

    /** Taps "transfer" on Wang's row and confirms with [password] in the field [field] of the dialog. */
    private fun confirm(screen: Activity, field: Int, password: String) {
        // The dialog's password field has a different id on the single and the multiple screen,
        // which is why the caller passes it in.
        Screens.row(screen.list(), 0).findViewById<View>(R.id.tv_bt).performClick()
        val dialog = Screens.dialog()!!
        dialog.findViewById<EditText>(field).setText(password)
        dialog.findViewById<View>(R.id.fl_sure).performClick()
        // The dialog closes in every case, an empty password included.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun lockSettingsHandTheLockToAUserFoundByPhone() {
        storeUser()
        val move = Adds.start(MoveLockAdminActivity::class.java, "mac_id" to "AA:BB:CC:DD:EE:FF")
        // a number that is no phone looks the user up by id
        assertEquals(mapOf("mobile" to "", "searchUid" to "21", "page" to "1", "pageSize" to "15"), search(move, "21"))
        // A full phone number goes into mobile and leaves searchUid empty. Both searches ask for
        // page 1 with 15 per page.
        assertEquals(mapOf("mobile" to "13900000000", "searchUid" to "", "page" to "1", "pageSize" to "15"), search(move, "13900000000"))

        // no password: the dialog closes and nothing is sent
        confirm(move, R.id.pwd, "")
        // Idling lets any pending work run, so the null below shows that nothing was sent for the
        // empty password.
        Screens.idle()
        assertNull(backend.last("v4/lock/transferManage"))

        // A refused transfer shows the server's message and starts no other screen.
        Adds.refuse("v4/lock/transferManage", "管理员密码错误")
        confirm(move, R.id.pwd, "123456")
        awaitRequest("v4/lock/transferManage")
        assertEquals("管理员密码错误", lastToast())
        assertNull(shadowOf(move).nextStartedActivity)

        backend.clear()
        confirm(move, R.id.pwd, "654321")
        // is_all is 0 because a single lock is handed over.
        val moved = sent(awaitRequest("v4/lock/transferManage"))
        assertEquals(listOf("13900000000", "654321", "AA:BB:CC:DD:EE:FF", "0"),
                listOf("mobile", "adminPassWord", "mac_id", "is_all").map { moved[it].asString })
        // A successful transfer opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(move).nextStartedActivity.component!!.className)
    }

    /**
     * Every lock gets lock_id 1. is_admin decides whether it appears on the picking screen.
     */
    private fun lock(mac: String, note: String, admin: Int) =
            """{"mac_id":"$mac","note":"$note","bluetooth":"MVL-$note","is_admin":$admin,"lock_id":1}"""

    @Test
    fun severalLocksArePickedAndHandedOverOneAfterTheOther() {
        storeUser()
        // Of the three locks, only 前门 and 后门 have is_admin 1.
        backend.reply("v4/lockList", """{"totalLock":3,"detailManageId":0,"category_list":[],"lockList":{"current_page":1,"last_page":1,
            "data":[${lock("11:11:11:11:11:11", "前门", 1)},${lock("22:22:22:22:22:22", "客房", 0)},${lock("33:33:33:33:33:33", "后门", 1)}]}}""")
        val locks = Adds.start(AdminLocksActivity::class.java)
        val asked = awaitRequest("v4/lockList")
        // pageSize 100 is read from the plain form fields if present, otherwise from the encrypted
        // JSON.
        assertEquals("100", asked.fields["pageSize"] ?: sent(asked)["pageSize"].asString)
        // only the locks this user administers
        assertEquals(listOf("前门", "后门"), Screens.rows(locks.list(), R.id.tv_name))

        // Next with nothing chosen only shows a toast.
        locks.click(R.id.tv_next)
        assertEquals(locks.getString(R.string.select_at_least_one_device), lastToast())
        // all chosen, one taken off, put back: the button says "cancel" only while all are chosen
        locks.click(R.id.tv_all)
        // The label after choosing all is the cancel text. It is saved so it can be compared once
        // every lock is chosen again.
        val cancel = Adds.text(locks, R.id.tv_all)
        assertNotEquals(locks.getString(R.string.all_choose), cancel)
        Screens.row(locks.list(), 0).findViewById<View>(R.id.fl_bg).performClick()
        assertEquals(locks.getString(R.string.all_choose), Adds.text(locks, R.id.tv_all))
        Screens.row(locks.list(), 0).findViewById<View>(R.id.fl_bg).performClick()
        assertEquals(cancel, Adds.text(locks, R.id.tv_all))
        locks.click(R.id.tv_next)
        // The picking screen finishes as it opens the transfer screen.
        assertTrue(locks.isFinishing)
        val move = Adds.next(locks) as MoveLocksAdminActivity
        // The chosen macs are joined with commas in list order, and count is 2.
        assertEquals(listOf("11:11:11:11:11:11,33:33:33:33:33:33", "2"), listOf(move.intent.getStringExtra("mac"), move.intent.getIntExtra("count", 0).toString()))

        search(move, "13900000000")
        confirm(move, R.id.et_pwd, "123456")
        // One password confirmation sends one transferManage per lock, and the screen finishes
        // after both.
        assertTrue(await { backend.requests().count { it.path == "v4/lock/transferManage" } == 2 && move.isFinishing })
        // The requests follow the order of the macs, and each one carries the same password.
        assertEquals(listOf("11:11:11:11:11:11", "33:33:33:33:33:33"), backend.requests().filter { it.path == "v4/lock/transferManage" }
                .map { sent(it).also { s -> assertEquals("123456", s["adminPassWord"].asString) }["mac_id"].asString })
    }
}
