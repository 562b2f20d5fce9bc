/*
 * Drives the two ID registration screens against the scripted backend. IdReadyActivity checks the
 * guest's phone with v4/user/isCheckIn before it opens IdCardActivity. IdCardActivity uploads a
 * card photo to v1/user/ocr, fills its fields from the reply and posts them with the photo to
 * v4/user/addIdCard. Each test scripts a path's reply before the click that sends the request,
 * then awaits that request to check its body. The photograph helper follows the same order: the
 * OCR reply must already be scripted when it is called, because the upload starts once the camera
 * returns.
 */
package com.soltevel.coslock.jobs.guest

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.IdCardActivity
import com.soltevel.coslock.activity.IdReadyActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.answerPermissions
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** ID registration: the guest's phone (IdReadyActivity), then the card itself (IdCardActivity). */
class IdCardTest : GuestTest() {

    /**
     * OCR reply whose idCardImg is empty, yet the saved body later carries a non-empty idCardImg,
     * so the image posted to addIdCard does not come from this reply.
     */
    private val card = """{"name":"李四","sex":"男","nation":"汉","birthday":"1990-01-01","address":"北京市东城区","idNo":"110101199001011234","idCardImg":""}"""

    /** Takes the card's photo with the camera, the permission asked first; returns after its upload. */
    private fun photograph(screen: Activity) {
        // A dialog shows before the permission request; closing it lets the prompt appear, which
        // answerPermissions then answers.
        screen.click(R.id.tv_take)
        Screens.dialog()!!.findViewById<android.view.View>(R.id.dialog_close).performClick()
        answerPermissions(screen, grant = true)
        // nextCamera skips activities started for the permission prompt; the !! fails the test if
        // no capture intent was started at all.
        val camera = nextCamera(screen)!!
        cameraReturns(screen, camera)
    }

    @Test
    fun enterPhoneAndContinue() {
        storeUser()
        val ready = Screens.start(Intent(Screens.app, IdReadyActivity::class.java))
        // A click with no phone typed is rejected on the device with a toast, before any request
        // is sent.
        ready.click(R.id.tv_finish)
        assertEquals("请输入正确的手机号码", lastToast())
        // "0" means the guest is not checked in: the screen toasts and starts nothing, as the next
        // asserts check.
        backend.reply("v4/user/isCheckIn", "\"0\"")
        ready.type(R.id.ed_phone, "13900000001")
        ready.click(R.id.tv_finish)
        assertEquals("""{"uid":12,"mobile":"13900000001"}""", awaitRequest("v4/user/isCheckIn").data)
        assertEquals("房客尚未入住，请添加入住后进行身份登记", lastToast())
        assertNull(shadowOf(ready).nextStartedActivity)
        // With "1" the screen finishes and opens IdCardActivity, carrying the typed phone into
        // tv_phone.
        backend.reply("v4/user/isCheckIn", "\"1\"")
        ready.click(R.id.tv_finish)
        // await is used because finishing only happens after the asynchronous reply arrives.
        assertTrue(await { ready.isFinishing })
        val card = Screens.follow(ready)!!
        assertEquals(IdCardActivity::class.java, card.javaClass)
        assertEquals("13900000001", card.findViewById<TextView>(R.id.tv_phone).text.toString())
    }

    @Test
    fun registerAGuestsCard() {
        storeUser()
        // Started with src 1, as the fee screen starts it for a guest; the own-card test leaves
        // src out.
        val screen = Screens.start(Intent(Screens.app, IdCardActivity::class.java).putExtra("phone", "13900000001").putExtra("src", 1))
        screen.click(R.id.tv_submit)
        assertEquals("请先拍摄或选择身份证照片", lastToast())
        backend.reply("v1/user/ocr", card)
        photograph(screen)
        val ocr = awaitRequest("v1/user/ocr")
        // The OCR request carries the photo as a multipart field named file, not inside a JSON
        // body.
        assertTrue(ocr.fields["file"]!!.startsWith("<file of "))
        assertEquals("李四", screen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("110101199001011234", screen.findViewById<TextView>(R.id.tv_id_no).text.toString())
        screen.click(R.id.tv_submit)
        val saved = awaitRequest("v4/user/addIdCard").data!!
        // Only the two ends of the body are checked, because idCardImg in the middle holds the
        // encoded photo.
        assertTrue(saved, saved.startsWith("""{"uid":12,"phoneNumber":"13900000001","idCardImg":"/9j/"""))
        assertTrue(saved, saved.endsWith(""""name":"李四","sex":"男","nation":"汉","birthday":"1990-01-01","address":"北京市东城区","idNo":"110101199001011234"}"""))
        assertEquals("登记成功", lastToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun verifyMyOwnCardRefreshesTheAuthFlag() {
        storeUser()
        // Without src the card counts as the user's own: after addIdCard the screen fetches
        // userInfo and stores its is_auth as ISAUTH.
        val screen = Screens.start(Intent(Screens.app, IdCardActivity::class.java).putExtra("phone", "13800000000"))
        backend.reply("v1/user/ocr", card)
        photograph(screen)
        awaitRequest("v1/user/ocr")
        backend.reply("v1/user/userInfo", """{"is_auth":1}""")
        screen.click(R.id.tv_submit)
        awaitRequest("v4/user/addIdCard")
        awaitRequest("v1/user/userInfo")
        assertEquals(1, UserPreference.getInt(UserPreference.ISAUTH, 0))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refusedCameraOrUnreadableCard() {
        storeUser()
        val screen = Screens.start(Intent(Screens.app, IdCardActivity::class.java).putExtra("phone", "13900000001").putExtra("src", 1))
        // Tapping the card image starts the same dialog, permission and camera flow as tv_take.
        screen.click(R.id.iv_card)
        Screens.dialog()!!.findViewById<android.view.View>(R.id.dialog_close).performClick()
        answerPermissions(screen, grant = false)
        // With the permission refused, no capture intent is started, so nextCamera returns null.
        assertNull(nextCamera(screen))
        // A refused OCR reply: its errmsg is toasted and the fields stay empty, so a later submit
        // still asks for a photo.
        refuse("v1/user/ocr", "无法识别身份证")
        photograph(screen)
        awaitRequest("v1/user/ocr")
        assertEquals("无法识别身份证", lastToast())
        screen.click(R.id.tv_submit)
        assertEquals("请先拍摄或选择身份证照片", lastToast())
        // idle lets any queued work run before the check that no request reached addIdCard.
        Screens.idle()
        assertNull(backend.last("v4/user/addIdCard"))
        assertFalse(screen.isFinishing)
    }
}
