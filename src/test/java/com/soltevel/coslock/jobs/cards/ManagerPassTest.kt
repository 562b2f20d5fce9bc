/*
 * Checks how manager PINs and cards are validated and sent to v4/lock/managerAddNew, first in
 * UpdatePasswordNoteActivity opened with a type extra, then in the older list and add screens.
 * Each test stores a user, types or taps a card, presses the finish button and reads the toast,
 * the request body and whether the screen finishes. A refusal keeps the screen open; once the
 * backend accepts, the screen finishes. The sent type field is 1 for a PIN and 3 for a card in
 * every case shown.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddManagerPassActivity
import com.soltevel.coslock.activity.ManagerActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Manager PINs and cards: added in UpdatePasswordNoteActivity (ManagerCardActivity's add), and in
 * the older ManagerActivity / AddManagerPassActivity, which nothing starts.
 */
class ManagerPassTest : AppTest() {

    /**
     * Each editor is built straight from an Intent carrying the type extra, the same extra
     * ManagerCardActivity's add button sets.
     */
    private fun editor(type: String) = Robolectric.buildActivity(UpdatePasswordNoteActivity::class.java,
        Intent(Screens.app, UpdatePasswordNoteActivity::class.java).putExtra("type", type)).setup()

    @Test
    fun aManagerPinHasSixDigits() {
        storeUser()
        val page = editor("manager_password").get()
        // Five digits: the length check rejects it with a toast and no request is made.
        page.type(R.id.et_note, "12345")
        page.click(R.id.tv_finish)
        assertEquals("长度必须为6位", lastToast())
        assertNull(backend.last("v4/lock/managerAddNew"))

        // A refusal registered for the add, so the app's handling of a server error is seen before
        // the success case.
        Desk.refuse(backend, "v4/lock/managerAddNew", "密码已存在")
        page.type(R.id.et_note, "246810")
        page.click(R.id.tv_finish)
        val sent = Desk.sent(awaitRequest("v4/lock/managerAddNew"))
        assertEquals("246810", sent["password"].asString)
        assertEquals(1, sent["type"].asInt)
        assertEquals("密码已存在", lastToast())
        // A refused PIN leaves the screen open for another try.
        assertFalse(page.isFinishing)

        // With the refusal cleared, pressing finish again resends the PIN still in the field and
        // the screen closes.
        backend.clear()
        page.click(R.id.tv_finish)
        awaitRequest("v4/lock/managerAddNew")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aManagerCardIsTypedOrReadFromTheCard() {
        storeUser()
        FakeCard.nfcOn()
        val screen = editor("manager_card")
        val page = screen.get()
        // Letters outside hex and empty text get two different toasts; neither reaches the server.
        page.type(R.id.et_note, "XYZ12345")
        page.click(R.id.tv_finish)
        assertEquals("请输入卡号", lastToast())
        page.type(R.id.et_note, "")
        page.click(R.id.tv_finish)
        assertEquals("内容不能为空", lastToast())
        assertNull(backend.last("v4/lock/managerAddNew"))

        // Tapping a card fills the field with its number, A1B2C3D4, which is then sent as card_num
        // with type 3.
        FakeCard("A1B2C3D4").tapOn(screen)
        assertEquals("A1B2C3D4", page.findViewById<TextView>(R.id.et_note).text.toString())
        page.click(R.id.tv_finish)
        val sent = Desk.sent(awaitRequest("v4/lock/managerAddNew"))
        assertEquals("A1B2C3D4", sent["card_num"].asString)
        assertEquals(3, sent["type"].asInt)
        assertTrue(page.isFinishing)
    }

    @Test
    fun theOlderListShowsDeletesAndAdds() {
        storeUser()
        FakeCard.nfcOn()
        // PIN first, card second, so row 0 is the PIN (manager_id 2) and row 1 is the card.
        backend.reply("v4/lock/managerList", """[{"card_num":"","fingerprint_num":"","manager_id":2,"password":"123456","status":1,"type":1},""" +
            """{"card_num":"A1B2C3D4","fingerprint_num":"","manager_id":3,"password":"","status":1,"type":3}]""")
        val list = Robolectric.buildActivity(ManagerActivity::class.java, Intent(Screens.app, ManagerActivity::class.java)).setup().get()
        awaitRequest("v4/lock/managerList")
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The PIN 123456 is expected masked as 12****, its first two digits followed by four
        // stars, while the card number shows in full.
        assertEquals(listOf("12****", "A1B2C3D4"), Screens.rows(rows, R.id.tv_pass))
        // Tapping the card row opens the editor in card mode with the number passed as the data
        // extra.
        Screens.row(rows, 1).performClick()
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(UpdatePasswordNoteActivity::class.java.name, edit.component!!.className)
        assertEquals("manager_card", edit.getStringExtra("type"))
        assertEquals("A1B2C3D4", edit.getStringExtra("data"))

        backend.requests().clear()
        // Swiping row 0 deletes manager_id 2 and the list is requested again.
        Desk.swipeMenu(rows, 0)
        assertEquals(2, Desk.sent(awaitRequest("v4/lock/managerDelete"))["manager_id"].asInt)
        awaitRequest("v4/lock/managerList")

        list.click(R.id.iv_add)
        // The add screen is built from the very Intent ManagerActivity started, so any extras it
        // set reach it.
        val add = Robolectric.buildActivity(AddManagerPassActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val page = add.get()
        // Four digits are refused with the six-digit message; 135790 is then sent as the password.
        page.type(R.id.ed_pass, "1234")
        page.click(R.id.bt_cp)
        assertEquals("请输入6位数字密码", lastToast())
        page.type(R.id.ed_pass, "135790")
        page.click(R.id.bt_cp)
        assertEquals("135790", Desk.sent(awaitRequest("v4/lock/managerAddNew"))["password"].asString)
        assertTrue(page.isFinishing)
    }

    @Test
    fun theOlderAddReadsACardFromNfc() {
        storeUser()
        FakeCard.nfcOn()
        val add = Robolectric.buildActivity(AddManagerPassActivity::class.java, Intent(Screens.app, AddManagerPassActivity::class.java)).setup()
        val page = add.get()
        // After tv_admin is tapped the field takes a card number: A1B2C, neither 8 nor 16
        // characters, is refused, and a tapped card supplies 0011AABB instead.
        page.click(R.id.tv_admin)
        page.type(R.id.ed_pass, "A1B2C")
        page.click(R.id.bt_cp)
        assertEquals("请输入正确的卡号（8位或16位）或将卡片靠近NFC区域", lastToast())
        FakeCard("0011AABB").tapOn(add)
        page.click(R.id.bt_cp)
        val sent = Desk.sent(awaitRequest("v4/lock/managerAddNew"))
        assertEquals("0011AABB", sent["card_num"].asString)
        assertEquals(3, sent["type"].asInt)
        assertTrue(page.isFinishing)
    }
}
