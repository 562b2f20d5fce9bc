/*
 * Drives the lock's unlock-record screen under Robolectric against a scripted backend. Each test
 * first queues replies with backend.reply, then starts LockRecordActivity through records(), acts
 * on the list and checks both the requests that went out and the text the rows show. The list
 * mixes day headers with record rows, so every position used for a tap or a swipe counts the
 * headers too: with r1 and r2 loaded, the order is header, r1, header, r2. Before a later action,
 * Gw.forgetRequests drops the requests already recorded, so that awaitRequest catches only the new
 * one.
 */
package com.soltevel.coslock.jobs.gateway

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AuthorityManageActivity
import com.soltevel.coslock.activity.LockRecordActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** A lock's unlock records: by day, paged, deleted, leading to the user's rights. */
class LockRecordTest : AppTest() {

    /**
     * One endpoint path serves both to queue replies and to await the list request on every load.
     */
    private val history = "v4/lock/openHistory"
    /**
     * Util.getFormatDate with mode 1 gives the current date and time, so r1 falls under the header
     * for today; the part after the space is what its time cell is expected to show.
     */
    private val today = Util.getFormatDate(Date(), 1)
    /**
     * Record dated now with manage_id 40; the rights tests expect a tap on it to ask for user 40.
     */
    private val r1 = """{"lock_id":31,"nickname":"张三","avatar":"","create_time":"$today","status":1,"open_type":"1","adminname":"","manage_id":40,"remarks":"","value":"","history_id":"h1","is_coercion":0}"""
    /**
     * r2 and r3 share one day, so they sit under a single header; r2 is at position 3 once r1 and
     * the two headers come first.
     */
    private val r2 = """{"lock_id":31,"nickname":"李四","avatar":"","create_time":"2024-05-01 08:30:00","status":1,"open_type":"3","adminname":"","manage_id":41,"remarks":"","value":"","history_id":"h2","is_coercion":0}"""
    /**
     * r3 has an empty nickname and manage_id 0, and its row shows its remarks text in the name
     * cell.
     */
    private val r3 = """{"lock_id":31,"nickname":"","avatar":"","create_time":"2024-05-01 07:00:00","status":1,"open_type":"17","adminname":"","manage_id":0,"remarks":"电量低","value":"","history_id":"h3","is_coercion":0}"""

    @Before
    fun user() {
        storeUser()
    }

    /**
     * Builds one paged reply; with current below last, a pull-up asks for the next page, and with
     * the two equal there is nothing more to load.
     */
    private fun page(current: Int, last: Int, vararg rows: String) =
        """{"data":[${rows.joinToString(",")}],"current_page":$current,"last_page":$last}"""

    /** The records screen with the extras the lock's screen gives it. */
    private fun records(admin: Int, mac: String = "11:22:33:44:55:66", name: String = "COS-L1"): LockRecordActivity {
        // The admin extra is the only one the tests vary: 0, 1 and 2 give the three rights cases
        // checked below.
        val intent = Intent(Screens.app, LockRecordActivity::class.java)
            .putExtra("lock_id", 31).putExtra("mac_id", mac).putExtra("bluetooth", name)
            .putExtra("p", 1).putExtra("f", 1).putExtra("c", 0).putExtra("admin", admin)
            .putExtra("isAccessControl", 0).putExtra("isLdder", 1)
        val screen = Screens.start(intent) as LockRecordActivity
        // Returns only after the first openHistory request has gone out, so callers can read it
        // through backend.last.
        awaitRequest(history)
        return screen
    }

    /** What each row shows: the day of a header, the name of a record. */
    private fun shown(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        val row = Screens.row(list, it)
        // View type 0 marks a day header; the brackets keep header text apart from names in the
        // expected lists.
        if (list.adapter!!.getItemViewType(it) == 0) "[" + row.findViewById<TextView>(R.id.tv_mark).text + "]"
        else row.findViewById<TextView>(R.id.tv_name).text.toString()
    }

    @Test
    fun recordsAreGroupedByDayAndLoadMore() {
        backend.reply(history, page(1, 2, r1, r2))
        val screen = records(1)
        val sent = Gw.sent(backend.last(history)!!)
        // The first load asks for lock 31, page 1, 20 records a page.
        assertEquals(listOf(31, 1, 20), listOf("lock_id", "page", "pageSize").map { sent[it].asInt })
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("[今天]", "张三", "[2024/05/01]", "李四"), shown(list))
        assertEquals(today.split(" ")[1], Screens.row(list, 1).findViewById<TextView>(R.id.tv_openTime).text.toString())

        // The second page is queued before the pull-up, since the pull-up sends the request right
        // away.
        backend.reply(history, page(2, 2, r3))
        Gw.forgetRequests(backend)
        Gw.pullUp(screen.findViewById(R.id.smartRefresh))
        assertEquals(2, Gw.sent(awaitRequest(history))["page"].asInt)
        // a record of the same day joins that day's header
        assertEquals(listOf("[今天]", "张三", "[2024/05/01]", "李四", "电量低"), shown(list))
    }

    @Test
    fun emptyRecordsShowTheEmptyMark() {
        backend.reply(history, page(1, 1))
        val screen = records(0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_list_empty).visibility)
    }

    @Test
    fun adminSwipesARecordAway() {
        // Three records on one page give five rows: header, r1, header, r2, r3.
        backend.reply(history, page(1, 1, r1, r2, r3))
        val screen = records(1)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The first delete is refused, so the server's message is toasted and the row count stays
        // at 5.
        Gw.refuse(backend, "v4/lock/deleteOpenHistory", "记录不存在")
        Gw.swipeMenu(list, 3)
        assertEquals("h2", Gw.sent(awaitRequest("v4/lock/deleteOpenHistory"))["history_id"].asString)
        assertEquals("记录不存在", lastToast())
        assertEquals(5, list.adapter!!.itemCount)

        // Once the refusal is cleared, the same swipe deletes r2; its header stays because r3
        // still sits under it.
        backend.clear()
        Gw.swipeMenu(list, 3)
        awaitRequest("v4/lock/deleteOpenHistory")
        assertEquals(listOf("[今天]", "张三", "[2024/05/01]", "电量低"), shown(list))
    }

    @Test
    fun tappingARecordOpensThatUsersRights() {
        backend.reply(history, page(1, 1, r1, r2))
        // Reply for user 40 with is_admin 0 and mobile_password_power 1, values the rights screen
        // must receive as extras.
        backend.reply("v2/manage/userInfo", """{"manage_id":40,"uid":50,"nickname":"张三","is_admin":0,"mobile_password_power":1}""")
        val screen = records(1)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // a PIN record leads nowhere
        Screens.row(list, 3).findViewById<View>(R.id.rl_main).performClick()
        // Idling lets any queued work run, so the null that follows shows that no userInfo request
        // was made at all.
        Screens.idle()
        assertNull(backend.last("v2/manage/userInfo"))

        Screens.row(list, 1).findViewById<View>(R.id.rl_main).performClick()
        assertEquals(40, Gw.sent(awaitRequest("v2/manage/userInfo"))["manage_id"].asInt)
        val rights = shadowOf(screen).nextStartedActivity
        assertEquals(AuthorityManageActivity::class.java.name, rights.component!!.className)
        // The ladder flag passed in as isLdder arrives on the rights screen as isLadder.
        assertEquals(listOf(31, 40, 1, 1), listOf("id", "mId", "mobile_password_power", "isLadder").map { rights.getIntExtra(it, -1) })
    }

    @Test
    fun onlyAdminsReachTheRightsTheyMayChange() {
        backend.reply(history, page(1, 1, r1))
        // This reply marks user 40 as an admin, which blocks the second-rank case below.
        backend.reply("v2/manage/userInfo", """{"manage_id":40,"uid":50,"nickname":"张三","is_admin":1,"mobile_password_power":1}""")
        // a user who is no admin: the tap asks nothing
        val user = records(0)
        Screens.row(user.findViewById(R.id.recyclerView), 1).findViewById<View>(R.id.rl_main).performClick()
        Screens.idle()
        assertNull(backend.last("v2/manage/userInfo"))

        // an admin of the second rank may not open another admin
        val second = records(2)
        Screens.row(second.findViewById(R.id.recyclerView), 1).findViewById<View>(R.id.rl_main).performClick()
        // The rank-2 user still asks for user info; only the is_admin 1 answer keeps the rights
        // screen from opening.
        awaitRequest("v2/manage/userInfo")
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun pullSyncsTheLocksLogThroughTheServer() {
        // The screen is given the fake lock's address and name, so its Bluetooth work reaches this
        // lock.
        val lock = FakeLock(name = "COS-L1")
        backend.reply(history, page(1, 1, r1))
        val screen = records(1, lock.macId, lock.name)
        // is_update 1 with one command entry; that entry's k and v must turn up as an attribute on
        // the lock's 0a command.
        backend.reply("v4/lock/openLogPage", """{"is_update":1,"sendLockData":[{"k":"19","v":"00","l":"3"}]}""")
        // The lock's scripted answers; the 1a payload is what must arrive on the server as
        // syncData.
        lock.answer("0a", "02" to "00", "1a" to "0102030405")
        // is_update 0 ends the exchange, and the screen then reloads the records.
        backend.reply("v4/lock/syncOpenLog", """{"is_update":0,"sendLockData":[]}""")
        Gw.forgetRequests(backend)
        Gw.pullDown(screen.findViewById(R.id.smartRefresh))
        assertEquals(lock.macId, Gw.sent(awaitRequest("v4/lock/openLogPage"))["mac_id"].asString)
        // the server's command reaches the lock, the lock's log reaches the server
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertEquals(mapOf("19" to "00"), lock.sent("0a").single().attrs)
        val sync = Gw.sent(awaitRequest("v4/lock/syncOpenLog"))
        assertEquals(listOf(lock.macId, "0102030405"), listOf("mac_id", "syncData").map { sync[it].asString })
        // nothing more to fetch: the records are read again from the first page
        val again = Gw.sent(awaitRequest(history))
        // The reload after a sync is expected to ask for 15 records a page, whereas the first open
        // asked for 20.
        assertEquals(listOf(1, 15), listOf("page", "pageSize").map { again[it].asInt })
        Gw.close(screen)
    }

    @Test
    fun syncRefusedByTheServerSaysWhy() {
        backend.reply(history, page(1, 1, r1))
        val screen = records(1)
        // The refusal comes at the first step, so only its message is toasted; the address sent is
        // the default one from records().
        Gw.refuse(backend, "v4/lock/openLogPage", "锁不存在")
        Gw.pullDown(screen.findViewById(R.id.smartRefresh))
        assertEquals("11:22:33:44:55:66", Gw.sent(awaitRequest("v4/lock/openLogPage"))["mac_id"].asString)
        assertEquals("锁不存在", lastToast())
        Gw.close(screen)
    }
}
