/*
 * Exercises EncryptActivity in both modes on an M1 FakeCard and a FakeCpuCard. open sets type 1 to
 * encrypt and 2 to remove encryption, and waits for the card count request the screen makes on
 * start. For M1 cards the server reply names which block of each sector gets which value. The
 * tests then read those blocks back with card.block(sector * 4 + index). CPU cards need no server
 * reply queued; the test checks their key and files directly.
 */
package com.soltevel.coslock.jobs.cards

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.EncryptActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.jobs.hotel.Desk
import com.soltevel.coslock.jobs.hotel.FakeCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Card encryption (EncryptActivity, Mine > 更多设置 > 加密/取消加密) of M1 and CPU cards. */
@Config(shadows = [FakeCpuCard.Shadow::class])
class EncryptTest : AppTest() {

    /**
     * The value of a sector's last block (index 3) on a card that has not been encrypted.
     */
    private val transport = "FFFFFFFFFFFFFF078069FFFFFFFFFFFF"
    /**
     * The value the encryption reply puts in block 3 of each chosen sector.
     */
    private val locked = "A0A1A2A3A4A5FF078069B0B1B2B3B4B5"
    /**
     * The value the encryption reply puts in block 1 of each chosen sector.
     */
    private val owner = "13800000000000000000000000000000"

    /** EncryptActivity as MoreSettingActivity starts it: type 1 encrypts, 2 removes the encryption. */
    private fun open(type: Int): ActivityController<EncryptActivity> {
        storeUser()
        FakeCard.nfcOn()
        // Answers the card-count request made on start. Its num of 3 is what tv_num shows.
        backend.reply("v4/lock/getUserCardNum", """{"num":3}""")
        val intent = Intent(Screens.app, EncryptActivity::class.java).putExtra("num", 3).putExtra("type", type)
        val screen = Robolectric.buildActivity(EncryptActivity::class.java, intent).setup()
        awaitRequest("v4/lock/getUserCardNum")
        return screen
    }

    @Test
    fun chosenSectorsOfAnM1CardAreEncrypted() {
        val screen = open(1)
        val page = screen.get()
        assertEquals("3", page.findViewById<TextView>(R.id.tv_num).text.toString())
        // sectors 13, 14, 15 are proposed; 15 is taken off and 2 put on
        val grid = page.findViewById<RecyclerView>(R.id.recycler)
        // Grid row i is sector i + 1. Row 14 is sector 15, so the count drops from 3 to 2, and row
        // 1 adds sector 2 back.
        Screens.row(grid, 14).findViewById<TextView>(R.id.tv_area).performClick()
        assertEquals("指定扇区 (2)", page.findViewById<TextView>(R.id.tv_count).text.toString())
        Screens.row(grid, 1).findViewById<TextView>(R.id.tv_area).performClick()
        assertEquals("指定扇区 (3)", page.findViewById<TextView>(R.id.tv_count).text.toString())

        val card = FakeCard("11223344")
        backend.reply("v4/lock/sendCardEncryption",
            """{"key":"FFFFFFFFFFFF","mobile_section":1,"mobile_syncdata":"$owner","section":3,"syncdata":"$locked"}""")
        // Clears earlier requests so that each awaited request is one made by this tap.
        backend.requests().clear()
        card.tapOn(screen)
        assertEquals("11223344", Desk.sent(awaitRequest("v4/lock/sendCardEncryption"))["card_num"].asString)
        // The Syntony request follows only once the blocks are written.
        assertEquals("11223344", Desk.sent(awaitRequest("v4/lock/sendCardEncryptionSyntony"))["card_num"].asString)
        for (s in listOf(2, 13, 14)) {
            assertEquals(owner, card.block(s * 4 + 1))
            assertEquals(locked, card.block(s * 4 + 3))
        }
        // Sector 15, taken off the grid, keeps its unencrypted last block.
        assertEquals(transport, card.block(15 * 4 + 3))
        // The chosen sectors are saved in ascending order, joined by commas.
        assertEquals("2,13,14", UserPreference.getString(UserPreference.SECTION, ""))
        assertEquals("加密成功", lastToast())
        // After success the card count is requested again.
        awaitRequest("v4/lock/getUserCardNum")

        // the same card again is refused before the server is asked
        backend.requests().clear()
        card.tapOn(screen)
        // Tapping the same card again raises the duplicate-card toast, and no new encryption
        // request is sent.
        assertEquals("重复卡", lastToast())
        assertNull(backend.last("v4/lock/sendCardEncryption"))
    }

    @Test
    fun anM1CardsEncryptionIsRemoved() {
        val screen = open(2)
        backend.reply("v4/lock/sendCardDecode",
            """{"key":"B0B1B2B3B4B5","mobile_section":1,"mobile_syncdata":"","section":3,"syncdata":"$transport"}""")
        // a card that was never encrypted: the key opens none of its sectors
        FakeCard("11223344").tapOn(screen)
        awaitRequest("v4/lock/sendCardDecode")
        assertEquals("卡片取消加密前就已取消加密", lastToast())
        // With nothing to undo, the Syntony request is never sent.
        assertNull(backend.last("v4/lock/sendCardDecodeSyntony"))

        val card = FakeCard("55667788")
        for (s in listOf(13, 14)) {
            // Sets up sectors 13 and 14 as an encryption would have left them.
            card.setBlock(s * 4 + 3, locked)
            card.setBlock(s * 4 + 1, owner)
        }
        backend.requests().clear()
        card.tapOn(screen)
        assertEquals("55667788", Desk.sent(awaitRequest("v4/lock/sendCardDecodeSyntony"))["card_num"].asString)
        for (s in listOf(13, 14)) {
            // Removal zeroes block 1 and puts the reply's syncdata back in block 3.
            assertEquals("00".repeat(16), card.block(s * 4 + 1))
            assertEquals(transport, card.block(s * 4 + 3))
        }
        assertEquals("取消加密成功", lastToast())
    }

    @Test
    fun aCpuCardGetsTheUsersKeyAndLosesIt() {
        val card = FakeCpuCard("0A1B2C3D")
        val encrypt = open(1)
        card.tapOn(encrypt)
        assertEquals("0A1B2C3D", Desk.sent(awaitRequest("v4/lock/sendCardEncryptionSyntony"))["card_num"].asString)
        // The CPU card gets the same MD5-derived key the CPU card screen uses for uid 12.
        assertEquals(Cards.cpuKey(12, "0A1B2C3D"), card.key)
        // Exactly files 1 to 9 are created on the card.
        assertEquals((1..9).toSet(), card.files.keys)
        // a card encrypted already is left as it is
        backend.requests().clear()
        // A card already holding some key is refused with a toast.
        FakeCpuCard("0A0A0A0A").apply { key = "11".repeat(16) }.tapOn(encrypt)
        assertEquals("卡片加密前就已加密", lastToast())
        assertNull(backend.last("v4/lock/sendCardEncryptionSyntony"))
        encrypt.pause().stop().destroy()

        val decode = open(2)
        card.tapOn(decode)
        assertEquals("0A1B2C3D", Desk.sent(awaitRequest("v4/lock/sendCardDecodeSyntony"))["card_num"].asString)
        // Removing the encryption clears the card's key to null.
        assertNull(card.key)
        assertEquals("取消加密成功", lastToast())
    }
}
