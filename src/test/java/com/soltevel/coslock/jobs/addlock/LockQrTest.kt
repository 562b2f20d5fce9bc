/*
 * Tests the QR screen, LockQrDealActivity, which takes a lock's code and makes the signed-in user
 * that lock's admin. A code reaches the screen in one of two ways: scan answers the screen's
 * scanner request directly through Adds.result, while photograph runs the real QrScanActivity on a
 * generated QR photo and returns through Adds.back. After that, the tests follow the key request,
 * the frame written to the FakeLock, the bind request, and the naming screen that comes next. Any
 * code that is not a lock, a cancelled scan, or a lock that already has an admin must close the
 * screen without contacting the backend or the lock.
 */
package com.soltevel.coslock.jobs.addlock

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.LockQrDealActivity
import com.soltevel.coslock.activity.QrScanActivity
import com.soltevel.coslock.activity.SetLockActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.jobs.addlock.Adds.sent
import com.soltevel.coslock.jobs.addlock.Adds.text
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Adding a lock as its admin from the QR code on it, then naming it. */
class LockQrTest : AppTest() {

    @Before
    @After
    fun close() = Adds.closeAll()

    /** The QR screen as the device list opens it; the scanner it opens reads [code]. */
    private fun scan(code: String?): LockQrDealActivity {
        // The QR screen opens the scanner for a result as soon as it starts. A null code is
        // answered as RESULT_CANCELED with no data.
        val qr = Adds.start(LockQrDealActivity::class.java) as LockQrDealActivity
        val asked = Adds.result(qr, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                code?.let { Intent().putExtra("SCAN_RESULT", it) })
        assertEquals(QrScanActivity::class.java.name, asked.component!!.className)
        return qr
    }

    /** A photo (PNG) of a QR code that reads [text]. */
    private fun photoOf(text: String): ByteArray {
        // The matrix is 240 by 240 pixels. Dark modules become black (0) and light ones white
        // (0xFFFFFF).
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The QR screen as the device list opens it; in the scanner the person photographs [code]. */
    private fun photograph(code: String): LockQrDealActivity {
        val qr = Adds.start(LockQrDealActivity::class.java) as LockQrDealActivity
        val scanner = Adds.next(qr) as QrScanActivity
        scanner.click(R.id.tv_camera)
        // The scanner's camera button asks for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri, and
        // that uri is where the photo is served from.
        val camera = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // the camera app saves the photo where the scanner asked
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // When the scanner reads that uri, it gets a PNG of code.
        shadowOf(scanner.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(photoOf(code)) }
        // The result data is null because the photo travels through the output uri, not the
        // intent.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(scanner.isFinishing)
        Adds.back(qr, scanner)
        return qr
    }

    @Test
    fun theLocksCodeMakesThePersonItsAdminThenItIsNamed() {
        // A lock with no admin is bound: one key request, one 0a frame with the admin keys, then
        // bindSuccess, whose reply "55" becomes the manage_id used later.
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        backend.reply("v4/lock/getAesKey", Adds.ADMIN_KEYS)
        backend.reply("v3/lock/bindSuccess", "\"55\"")
        val qr = photograph(lock.mac)

        val aes = sent(awaitRequest("v4/lock/getAesKey"))
        // quantity is sent as 0.80, and both category ids are 0 because no floor has been chosen
        // yet.
        assertEquals(listOf(lock.macId, lock.name, "0.80", "0", "0"),
                listOf("mac_id", "bluetooth", "quantity", "room_category_id", "parent_room_category_id").map { aes[it].asString })
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertEquals(Adds.adminFrame, lock.sent("0a").single().attrs)
        assertEquals(lock.macId, sent(awaitRequest("v3/lock/bindSuccess"))["mac_id"].asString)
        assertTrue(await { qr.isFinishing })

        // The QR screen finishes as it opens the settings screen, and the finish button on that
        // screen reads complete.
        val set = Adds.next(qr) as SetLockActivity
        assertEquals(set.getString(R.string.complete), text(set, R.id.tv_finish))
        set.click(R.id.fl_set_lock_name)
        val name = Adds.next(set) as UpdatePasswordNoteActivity
        name.type(R.id.et_note, "后门")
        name.click(R.id.tv_finish)
        Adds.back(set, name)
        set.click(R.id.tv_finish)
        // lockData carries lock.mac, the code that was scanned, together with the note typed on
        // the name screen.
        val data = sent(awaitRequest("v1/set/lockData"))
        assertEquals(listOf(lock.mac, "后门"), listOf(data["mac_id"].asString, data["note"].asString))
        assertEquals("55", sent(awaitRequest("v4/lock/setGroup"))["manage_id"].asString)
        assertTrue(await { set.isFinishing })
    }

    @Test
    fun aCodeThatIsNoLockOrNoCodeAtAllEndsTheSearch() {
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        // A code that is not a lock shows a toast. The screen closes only after the main looper is
        // moved forward by one second.
        val qr = scan("https://example.com/shop")
        assertEquals("外部设备", lastToast())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(qr.isFinishing)

        // the person left the scanner without reading a code
        assertTrue(scan(null).isFinishing)
        // Neither the unknown code nor the cancelled scan sent a key request or connected to the
        // lock.
        assertNull(backend.last("v4/lock/getAesKey"))
        assertFalse(lock.connected)
    }

    @Test
    fun aLockThatHasAnAdminIsNotTaken() {
        storeUser()
        val lock = FakeLock(hasAdmin = 1)
        val qr = scan(lock.mac)
        // The toast is awaited because it comes only after the lock has been read. The screen then
        // closes after the same one-second wait, and the lock is not taken.
        assertTrue(await { lastToast() == "设备已存在管理员" })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(qr.isFinishing)
        assertNull(backend.last("v4/lock/getAesKey"))
        assertFalse(lock.connected)
    }
}
