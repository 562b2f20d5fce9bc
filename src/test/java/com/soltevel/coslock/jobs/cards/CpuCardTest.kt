/*
 * Drives a CPU super card from CpuCardActivity, where a name and end time are sent to the server,
 * into LocksActivity, which lists the user's locks, fetches keys for the ticked ones and writes
 * them to a tapped FakeCpuCard. Each test calls open first to store the user and turn NFC on, then
 * queues the sendCard reply before tapping confirm. locks is called only after that, because it
 * builds LocksActivity from the intent CpuCardActivity started. Each server reply is queued on
 * backend before the tap that triggers its request.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CpuCardActivity
import com.soltevel.coslock.activity.LocksActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A CPU super card: name and end time (CpuCardActivity), then its locks, written by NFC (LocksActivity). */
@Config(shadows = [FakeCpuCard.Shadow::class])
class CpuCardTest : AppTest() {

    /**
     * One lockList entry as JSON: manage_id is id + 100, bluetooth and mac_id are built from id,
     * and the admin flag defaults to 1. For example, lock(2, "车库", "02") gives manage_id 102 and
     * bluetooth "COS2".
     */
    private fun lock(id: Int, note: String, type: String, admin: Int = 1) =
        """{"manage_id":${id + 100},"lock_id":$id,"note":"$note","bluetooth":"COS$id","mac_id":"MAC$id","is_admin":$admin,""" +
            """"lock_type":"$type","big_lock_type":"1","isChecked":"0"}"""

    /**
     * Stores the user and turns NFC on before the activity is built, since setup runs the whole
     * create-to-resume sequence at once.
     */
    private fun open(): CpuCardActivity {
        storeUser()
        FakeCard.nfcOn()
        return Robolectric.buildActivity(CpuCardActivity::class.java, Intent(Screens.app, CpuCardActivity::class.java)).setup().get()
    }

    /** LocksActivity as CpuCardActivity starts it for card "前台", listing the user's locks. */
    private fun locks(from: CpuCardActivity): ActivityController<LocksActivity> {
        // Three locks of types "09", "02" and "0105". The later row check shows that lock 2, of
        // type "02", is the one left out of the list.
        backend.reply("v4/lockList", """{"totalLock":3,"detailManageId":0,"lockList":{"data":[${lock(1, "8101", "09")},""" +
            """${lock(2, "车库", "02")},${lock(3, "8102", "0105")}],"current_page":1,"last_page":1},"category_list":[]}""")
        // Using nextStartedActivity means LocksActivity gets exactly the extras CpuCardActivity
        // put in. The test therefore fails if the sendCard answer has not yet started that screen.
        val screen = Robolectric.buildActivity(LocksActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        awaitRequest("v4/lockList")
        return screen
    }

    @Test
    fun nameAndEndTimeGiveTheCardItsCode() {
        val page = open()
        // An 18-character name is refused with a toast before any sendCard request is made.
        page.type(R.id.et_nike2, "前台超级卡名字过长前台超级卡名字过长")
        page.click(R.id.tv_sure)
        assertEquals("昵称过长", lastToast())
        assertNull(backend.last("v4/lockCardCpu/sendCard"))

        backend.reply("v4/lockCardCpu/sendCard", """{"cpu_encryption_num":291,"time":"1700000000"}""")
        page.type(R.id.et_nike2, "前台")
        // Toggling sw is what turns is_check and the check extra to 1.
        page.click(R.id.sw)
        page.click(R.id.tv_sure)
        val sent = Desk.sent(awaitRequest("v4/lockCardCpu/sendCard"))
        // The time sent is the end time shown in tv_out, converted by Util.String2Integer with
        // argument 8.
        assertEquals(Util.String2Integer(page.findViewById<android.widget.TextView>(R.id.tv_out).text.toString(), 8).toString(), sent["time"].asString)
        assertEquals(1, sent["is_check"].asInt)
        val next = shadowOf(page).nextStartedActivity
        assertEquals(LocksActivity::class.java.name, next.component!!.className)
        // The code is the reply's time in hex followed by cpu_encryption_num in hex, padded to 8
        // digits. 1700000000 is 6553f100 and 291 is 123, which gives 6553f100 + 00000123.
        assertEquals("6553f10000000123", next.getStringExtra("code"))
        assertEquals("前台", next.getStringExtra("nike"))
        // The card extra is the GBK hex of the name, padded with zeros and cut to exactly 32
        // characters, then upper-cased.
        assertEquals((ByteTool.strToGbk_str("前台") + "0".repeat(32)).take(32).uppercase(), next.getStringExtra("card"))
        assertEquals(1, next.getIntExtra("check", 0))
    }

    @Test
    fun theChosenLocksAreWrittenOnTheCardAndRegistered() {
        val cpu = open()
        backend.reply("v4/lockCardCpu/sendCard", """{"cpu_encryption_num":291,"time":"1700000000"}""")
        cpu.type(R.id.et_nike2, "前台")
        cpu.click(R.id.tv_sure)
        awaitRequest("v4/lockCardCpu/sendCard")
        val screen = locks(cpu)
        val page = screen.get()
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        // only locks this user manages and whose type takes CPU cards
        assertEquals(listOf("8101", "8102"), Screens.rows(list, R.id.tv_name))
        // Confirming with nothing ticked only raises a toast.
        page.click(R.id.all_choose)
        assertEquals("未选择门锁", lastToast())
        // Row 1 is lock 8102, whose lock_id is 3, as the getAesEight check later confirms.
        Screens.row(list, 1).findViewById<View>(R.id.fl_bg).performClick()
        // a refused confirm, then the next one sends the ticked lock once
        Desk.refuse(backend, "v4/app/getAesEight", "网络繁忙", data = "null")
        page.click(R.id.all_choose)
        assertTrue(await { lastToast() == "网络繁忙" })
        backend.clear()

        // Two 32-character keys. Together they make up the 64 characters that begin file 1 on the
        // card.
        backend.reply("v4/app/getAesEight", """["${"11".repeat(16)}","${"22".repeat(16)}"]""")
        // An isOut answer of "0" lets the write go on. The last test shows that "1" stops it.
        backend.reply("v4/lockCard/isOut", "\"0\"")
        page.click(R.id.all_choose)
        assertEquals("3", Desk.sent(awaitRequest("v4/app/getAesEight"))["lock_id"].asString)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.fl_nfc).visibility)

        val card = FakeCpuCard("0A1B2C3D")
        card.tapOn(screen)
        assertEquals("0A1B2C3D", Desk.sent(awaitRequest("v4/lockCard/isOut"))["card_num"].asString)
        val add = Desk.sent(awaitRequest("v4/lockCardCpu/add"))
        assertEquals("0A1B2C3D", add["card_num"].asString)
        // lockNum counts the ticked locks, here just the one.
        assertEquals(1, add["lockNum"].asInt)
        assertEquals("前台", add["nickname"].asString)
        // The card's key must be the MD5 value Cards.cpuKey derives from uid 12 and this card
        // number.
        assertEquals(Cards.cpuKey(12, "0A1B2C3D"), card.key)
        // The two AES keys joined, then zero-padded to 256 characters.
        assertEquals(("11".repeat(16) + "22".repeat(16)).padEnd(256, '0'), card.files[1])
        // File 9 starts with the upper-cased card code followed by the card's own number.
        assertTrue(card.files[9]!!.startsWith("6553F100000001230A1B2C3D"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun theLocksCanBeNarrowedToABuildingAndFloor() {
        val cpu = open()
        backend.reply("v4/lockCardCpu/sendCard", """{"cpu_encryption_num":291,"time":"1700000000"}""")
        cpu.click(R.id.tv_sure)
        awaitRequest("v4/lockCardCpu/sendCard")
        val page = locks(cpu).get()
        // Only one building, id 3, is offered.
        backend.reply("v4/hotel/parentCategoryList", """[{"room_category_id":3,"name":"一号楼","parent_id":0,"roomNum":2}]""")
        // Floors for two parents. Only floor 31, whose parent_id is 3, should appear under
        // building 3.
        backend.reply("v4/hotel/categoryList", """[{"room_category_id":31,"name":"二层","parent_id":3,"roomNum":1},""" +
            """{"room_category_id":41,"name":"大堂","parent_id":4,"roomNum":1}]""")
        page.click(R.id.fl_f_group)
        awaitRequest("v4/hotel/parentCategoryList")
        awaitRequest("v4/hotel/categoryList")
        Screens.row(page.findViewById(R.id.tab_recycler1), 0).findViewById<View>(R.id.rootView).performClick()
        assertEquals(listOf("二层"), Screens.rows(page.findViewById(R.id.tab_recycler2), R.id.tv_group_name))
        Screens.row(page.findViewById(R.id.tab_recycler2), 0).findViewById<View>(R.id.rootView).performClick()
        // Clears earlier requests so that the lockList awaited next is the one sent by this
        // confirm.
        backend.requests().clear()
        page.click(R.id.tv_sure)
        // The filtered list is asked for by the floor's id, not the building's.
        assertEquals("31", Desk.sent(awaitRequest("v4/lockList"))["room_category_id"].asString)
        assertEquals(listOf("一号楼", "二层"), listOf(R.id.tv_f_group, R.id.tv_s_group).map { page.findViewById<android.widget.TextView>(it).text.toString() })
    }

    @Test
    fun anotherUsersCardIsNotWritten() {
        val cpu = open()
        backend.reply("v4/lockCardCpu/sendCard", """{"cpu_encryption_num":291,"time":"1700000000"}""")
        cpu.click(R.id.tv_sure)
        awaitRequest("v4/lockCardCpu/sendCard")
        val screen = locks(cpu)
        val page = screen.get()
        // Ticks every listed lock, so getAesEight is asked for lock ids 1 and 3, joined by a
        // comma.
        page.click(R.id.all_choose2)
        backend.reply("v4/app/getAesEight", """["${"11".repeat(16)}"]""")
        backend.reply("v4/lockCard/isOut", "\"0\"")
        page.click(R.id.all_choose)
        assertEquals("1,3", Desk.sent(awaitRequest("v4/app/getAesEight"))["lock_id"].asString)
        // This card already holds a key other than the user's cpuKey, so it counts as someone
        // else's card.
        val card = FakeCpuCard("0A0A0A0A").apply { key = "33".repeat(16) }
        card.tapOn(screen)
        awaitRequest("v4/lockCard/isOut")
        assertEquals("这不是您的卡片", lastToast())
        // The refused card's key is left unchanged.
        assertEquals("33".repeat(16), card.key)
        assertNull(backend.last("v4/lockCardCpu/add"))
        // an outside card is refused by the server's word
        backend.reply("v4/lockCard/isOut", "\"1\"")
        // Clears earlier requests so that the awaited isOut and the add check refer only to the
        // second card.
        backend.requests().clear()
        FakeCpuCard("0B0B0B0B").tapOn(screen)
        awaitRequest("v4/lockCard/isOut")
        assertEquals("这不是您的卡片", lastToast())
        assertNull(backend.last("v4/lockCardCpu/add"))
    }
}
