/*
 * Drives the group screen, MakeGroupActivity, through the helpers in Adds to check its building
 * and floor lists, its add, rename and delete flows, and the floor it saves for a lock. Each step
 * presets the backend's reply for a path, performs a tap, waits for the request, and reads the
 * decrypted JSON the app sent. The add and rename screens are opened with Adds.next and closed
 * with Adds.back, so the group screen goes through the restart and resume of a covered screen. The
 * reloaded helper treats a higher request count on a path as proof that the list was read again.
 * Replies must be set before the tap that triggers them, because the screen requests its data as
 * soon as it opens or returns.
 */
package com.soltevel.coslock.jobs.addlock

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddGroupActivity
import com.soltevel.coslock.activity.MakeGroupActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.addlock.Adds.category
import com.soltevel.coslock.jobs.addlock.Adds.count
import com.soltevel.coslock.jobs.addlock.Adds.sent
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Buildings and their floors: browse, add, rename, delete, and the floor a lock is in. */
class GroupTest : AppTest() {

    /**
     * Runs both before and after each test, so a screen left open by one test cannot react to the
     * next test's taps or replies.
     */
    @Before
    @After
    fun close() = Adds.closeAll()

    /**
     * One RecyclerView serves both levels: it shows buildings first, then a building's floors once
     * one is opened.
     */
    private fun Activity.list() = findViewById<RecyclerView>(Adds.LIST)

    private fun Activity.names() = Screens.rows(list(), R.id.tv_name)

    /**
     * Buildings 3 and 4 sit at parent 0, the top level.
     */
    private val building3 = category(3, "一号楼")
    private val building4 = category(4, "二号楼")
    /**
     * Floor 31 hangs under building 3 and floor 41 under building 4. The category list reply
     * always holds both, yet opening building 3 is expected to show only 二层.
     */
    private val floors = listOf(category(31, "二层", 3), category(41, "大堂", 4))

    /** The group screen as More settings opens it, with its buildings shown. */
    private fun groups(vararg buildings: String): MakeGroupActivity {
        // The replies are set before start because the screen asks for the buildings while it is
        // being created.
        Adds.groups(buildings.toList(), floors)
        val groups = Adds.start(MakeGroupActivity::class.java) as MakeGroupActivity
        awaitRequest("v4/hotel/parentCategoryList")
        return groups
    }

    /** [groups] reads its level [path] again and shows [n] rows. */
    private fun reloaded(groups: Activity, path: String, before: Int, n: Int) =
            assertTrue(await { count(path) > before && groups.list().adapter?.itemCount == n })

    /**
     * Names of 1 and 11 characters fall outside the 2 to 10 rule and are rejected with a toast.
     * None of the rejected names reach the backend.
     */
    @Test
    fun groupsAreBrowsedAndAddedWithNamesOf2To10Characters() {
        storeUser()
        val groups = groups(building3)
        assertEquals(listOf("一号楼"), groups.names())

        groups.click(R.id.fl_add_group)
        val add = Adds.next(groups) as AddGroupActivity
        // An empty name gets its own toast, different from the length one.
        add.click(R.id.tv_sure)
        assertEquals(add.getString(R.string.plz_input_name), lastToast())
        for (name in listOf("楼", "一二三四五六七八九十一")) {
            add.type(R.id.et_group_name, name)
            add.click(R.id.tv_sure)
            assertEquals(add.getString(R.string.word_ctrl_in_2_10), lastToast())
        }
        assertNull(backend.last("v4/hotel/addRoomCategory"))
        // The refusal is preset before the tap. The add screen shows the server's errmsg as a
        // toast and stays open, so the same screen can be tapped again.
        Adds.refuse("v4/hotel/addRoomCategory", "名称已存在")
        add.type(R.id.et_group_name, "二号楼")
        add.click(R.id.tv_sure)
        awaitRequest("v4/hotel/addRoomCategory")
        assertEquals("名称已存在", lastToast())
        assertFalse(add.isFinishing)

        // The later reloaded call passes 0 as the earlier count, which relies on this clear
        // dropping the requests made so far. The new reply lists two buildings, so the refresh can
        // be seen.
        backend.clear()
        Adds.groups(listOf(building3, building4), floors)
        add.click(R.id.tv_sure)
        val added = sent(awaitRequest("v4/hotel/addRoomCategory"))
        // A new group is sent with room_category_id 0. At the building level its parent_id is 0.
        assertEquals(listOf("0", "二号楼", "0"), listOf("room_category_id", "name", "parent_id").map { added[it].asString })
        assertTrue(add.isFinishing)
        // Returning to the group screen makes it read the buildings again, and reloaded waits for
        // that second list.
        Adds.back(groups, add)
        reloaded(groups, "v4/hotel/parentCategoryList", 0, 2)
        assertEquals(listOf("一号楼", "二号楼"), groups.names())

        // a floor added inside a building belongs to it
        Screens.row(groups.list(), 0).performClick()
        // Tapping building 3 (row 0) loads its floors.
        awaitRequest("v4/hotel/categoryList")
        assertEquals(listOf("二层"), groups.names())
        groups.click(R.id.fl_add_group)
        val addFloor = Adds.next(groups) as AddGroupActivity
        addFloor.type(R.id.et_group_name, "三层")
        addFloor.click(R.id.tv_sure)
        // The floor is sent with parent_id 3, the id of the building that is open.
        assertEquals(listOf("三层", "3"), sent(awaitRequest("v4/hotel/addRoomCategory")).let { listOf(it["name"].asString, it["parent_id"].asString) })
        Adds.back(groups, addFloor)
        // The earlier count is 1 because the floors were requested once when the building was
        // opened. The reply is unchanged, so the list still has one row.
        reloaded(groups, "v4/hotel/categoryList", 1, 1)

        // back from the floors shows the buildings again
        val before = count("v4/hotel/parentCategoryList")
        // At the floor level the back button reloads the buildings instead of closing the screen.
        groups.click(R.id.rl_back)
        reloaded(groups, "v4/hotel/parentCategoryList", before, 2)
        assertFalse(groups.isFinishing)
    }

    @Test
    fun editModeRenamesAndDeletesBuildings() {
        storeUser()
        val groups = groups(building3, building4)
        // tv_set_group switches on edit mode, and the Done button (tv_sure) becomes visible.
        groups.click(R.id.tv_set_group)
        assertEquals(View.VISIBLE, groups.findViewById<View>(R.id.tv_sure).visibility)

        // In edit mode, iv_update on row 0 opens the add screen under the update_group title.
        Screens.row(groups.list(), 0).findViewById<View>(R.id.iv_update).performClick()
        val rename = Adds.next(groups) as AddGroupActivity
        assertEquals(rename.getString(R.string.update_group), Adds.text(rename, R.id.tv_tittle))
        rename.type(R.id.et_group_name, "东楼")
        rename.click(R.id.tv_sure)
        val renamed = sent(awaitRequest("v4/hotel/addRoomCategory"))
        // A rename uses the same path as an add but carries the existing id, 3, where an add sends
        // 0.
        assertEquals(listOf("3", "东楼", "0"), listOf("room_category_id", "name", "parent_id").map { renamed[it].asString })
        Adds.back(groups, rename)
        // The earlier count is 1: only the list read when the screen opened.
        reloaded(groups, "v4/hotel/parentCategoryList", 1, 2)

        // A refused delete only shows the message. The count stays at 2 (the opening read plus the
        // read after the rename), so the list was not read again.
        Adds.refuse("v4/hotel/delCategory", "楼栋下还有门锁")
        Screens.row(groups.list(), 1).findViewById<View>(R.id.iv_delete).performClick()
        awaitRequest("v4/hotel/delCategory")
        assertEquals("楼栋下还有门锁", lastToast())
        assertEquals(2, count("v4/hotel/parentCategoryList"))

        backend.clear()
        Adds.groups(listOf(building3), floors)
        // Row 1 is building 4, whose id is sent below. This time the reply lists building 3 alone,
        // so one row is left.
        Screens.row(groups.list(), 1).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals("4", sent(awaitRequest("v4/hotel/delCategory"))["room_category_id"].asString)
        reloaded(groups, "v4/hotel/parentCategoryList", 0, 1)

        // done: taps open a building again
        groups.click(R.id.tv_sure)
        assertEquals(View.GONE, groups.findViewById<View>(R.id.tv_sure).visibility)
        Screens.row(groups.list(), 0).performClick()
        awaitRequest("v4/hotel/categoryList")
    }

    /** The group screen as a lock's details open it for its admin; the floor 二层 is picked. */
    private fun floorOfLock(mac: String): MakeGroupActivity {
        // With these extras the screen saves the floor it is given. Tapping building 3 and then
        // its only floor sends setGroup with manage_id 55 and room_category_id 31.
        Adds.groups(listOf(building3), floors)
        // Adds.start puts Int values as Int extras and turns everything else into strings, so mac
        // arrives as a String.
        val groups = Adds.start(MakeGroupActivity::class.java, "manage_id" to 55, "type" to 1,
                "mac" to mac, "id" to 7, "admin" to 1) as MakeGroupActivity
        awaitRequest("v4/hotel/parentCategoryList")
        Screens.row(groups.list(), 0).performClick()
        awaitRequest("v4/hotel/categoryList")
        Screens.row(groups.list(), 0).performClick()
        val saved = sent(awaitRequest("v4/lock/setGroup"))
        assertEquals(listOf("55", "31"), listOf(saved["manage_id"].asString, saved["room_category_id"].asString))
        return groups
    }

    /** The screen closed handing back the floor 二层 of building 3. */
    private fun handedBack(groups: Activity) {
        // The screen finishes only after the dialog answer, so the check waits for it.
        assertTrue(await { groups.isFinishing })
        val back = shadowOf(groups)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        // The result carries the floor id 31 as id, its building 3 as pid, and the floor's name.
        assertEquals(listOf("31", "3", "二层"), back.resultIntent.let { listOf(it.getIntExtra("id", 0).toString(), it.getIntExtra("pid", 0).toString(), it.getStringExtra("name")) })
    }

    @Test
    fun aLocksFloorIsSavedAndHandedBack() {
        // Cancelling the dialog still hands the floor back, but the lock is never reset.
        storeUser()
        val groups = floorOfLock("AA:BB:CC:DD:EE:FF")
        // the admin is asked whether to write it into the lock too: not now
        Screens.dialog()!!.findViewById<TextView>(R.id.tv_cancel).performClick()
        handedBack(groups)
        assertNull(backend.last("v4/lock/reset"))
    }

    @Test
    fun theAdminWritesTheFloorIntoTheLock() {
        storeUser()
        val lock = FakeLock(hasAdmin = 1)
        // The reset reply holds one 0a frame. syncManager answers is_update 1 with one more frame,
        // so the lock is expected to receive three frames in all.
        backend.reply("v4/lock/reset", """[{"k":"05","v":"01","l":"3"}]""")
        backend.reply("v4/lock/getAesKey", Adds.ADMIN_KEYS)
        backend.reply("v3/lock/bindSuccess", "\"55\"")
        backend.reply("v4/lock/syncManager", """{"is_update":1,"sendLockData":[{"k":"2b","v":"1f","l":"3"}]}""")
        val groups = floorOfLock(lock.macId)
        Screens.dialog()!!.findViewById<TextView>(R.id.tv_write_lock).performClick()
        assertEquals(lock.macId, sent(awaitRequest("v4/lock/reset"))["mac_id"].asString)
        // the lock, reset, takes the admin again with the floor, then the server's admin data
        val aes = sent(awaitRequest("v4/lock/getAesKey"))
        // The floor chosen earlier travels with the key request, together with is_new_openid 1.
        assertEquals(listOf("31", "3", "1"), listOf("room_category_id", "parent_room_category_id", "is_new_openid").map { aes[it].asString })
        assertEquals(lock.macId, sent(awaitRequest("v3/lock/bindSuccess"))["mac_id"].asString)
        // lock_id 7 is the id extra the screen was started with.
        assertEquals("7", sent(awaitRequest("v4/lock/syncManager"))["lock_id"].asString)
        awaitRequest("v4/lock/syncManagernotify")
        handedBack(groups)
        // The frames reach the lock in the order of the requests: the reset frame, then the admin
        // keys, then the sync data.
        assertEquals(listOf(mapOf("05" to "01"), Adds.adminFrame, mapOf("2b" to "1f")), lock.sent("0a").map { it.attrs })
    }
}
