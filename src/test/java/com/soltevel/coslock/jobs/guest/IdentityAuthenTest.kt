/*
 * Walks the real-name check without NFC. open() switches NFC off, scripts userInfo and authInfo,
 * and waits for authInfo before any test clicks. A new face photo is uploaded as base64 to
 * v4/user/uploadFaceImg, and the URL in that reply is recorded through v2/user/addFaceImg. That
 * URL, or one already on file, is what v2/user/faceAuth3 sends for comparison. The comparison goes
 * out only after WeChat answers the v4/lock/experience order with errCode 0, and a passing check
 * shows as ISAUTH 1 and a delete button.
 */
package com.soltevel.coslock.jobs.guest

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.IdentityAuthenActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Real-name check without NFC (IdentityAuthenActivity, started from the function grid): the ID on
 * file, a face photo, the fee through WeChat Pay, then the server's face-to-ID comparison.
 */
class IdentityAuthenTest : GuestTest() {

    /**
     * URL that the fake upload returns; open(face) instead puts it on file, so the photo row shows
     * without a new upload.
     */
    private val face = "http://127.0.0.1:18080/img/face.png"
    private fun idOnFile(faceUrl: String) =
        """{"user_name":"李四","sex":"男","nation":"汉","birthday":"1990-01-01","address":"北京市东城区","id_card_no":"110101199001011234","face_img_url":"$faceUrl"}"""

    private fun open(faceUrl: String = ""): Activity {
        storeUser()
        // NFC is reported missing before the screen starts, so it sees no NFC from the outset.
        shadowOf(Screens.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        // is_auth 0: the user is not verified yet, which keeps btn_finish hidden.
        backend.reply("v1/user/userInfo", """{"is_auth":0}""")
        backend.reply("v1/user/authInfo", idOnFile(faceUrl))
        val screen = Screens.start(Intent(Screens.app, IdentityAuthenActivity::class.java))
        awaitRequest("v1/user/authInfo")
        return screen
    }

    @Test
    fun takeFacePhotoPayAndPassTheCheck() {
        val screen = open()
        assertEquals(screen.getString(R.string.id_num) + "110101199001011234", screen.findViewById<TextView>(R.id.tv_cardId).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_finish).visibility)
        // the face photo
        screen.click(R.id.tv_take_photo)
        val camera = nextCamera(screen)!!
        backend.reply("v4/user/uploadFaceImg", "\"$face\"")
        cameraReturns(screen, camera)
        // The photo travels inline as a base64 data URI inside the JSON body, unlike the ID card's
        // multipart upload.
        assertTrue(awaitRequest("v4/user/uploadFaceImg").data!!.startsWith("""{"uid":12,"faceImg":"data:image/bmp;base64,iVBORw0KGgo"""))
        // The URL from the upload reply is then recorded for the uid.
        assertEquals("""{"uid":12,"imgUrl":"$face"}""", awaitRequest("v2/user/addFaceImg").data)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_photo).visibility)
        // the fee, then the comparison of that photo with the ID
        backend.reply("v4/lock/experience", """{"needPay":1,"payMoney":1,"payData":$prepay}""")
        screen.click(R.id.tv_auth)
        awaitRequest("v4/lock/experience")
        // Nothing is compared while the payment is still pending.
        assertNull(backend.last("v2/user/faceAuth3"))
        // Scripted before payment so that the refresh after the passing check reads is_auth 1.
        backend.reply("v1/user/userInfo", """{"is_auth":1}""")
        weChatAnswers(0)
        assertEquals("支付成功", lastToast())
        assertEquals("""{"uid":12,"face_img_url":"$face"}""", awaitRequest("v2/user/faceAuth3").data)
        // await, because ISAUTH is written only after the asynchronous replies come back.
        assertTrue(await { UserPreference.getInt(UserPreference.ISAUTH, 0) == 1 })
        Screens.idle()
        val button = screen.findViewById<Button>(R.id.btn_finish)
        assertEquals(View.VISIBLE, button.visibility)
        // Once verified, the button offers deletion and the photo row is hidden.
        assertEquals("删除认证", button.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_photo).visibility)
    }

    @Test
    fun unpaidOrFailedCheckLeavesTheUserUnverified() {
        val screen = open(face)
        // a photo on file: the fee is offered at once
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_photo).visibility)
        backend.reply("v4/lock/experience", """{"needPay":1,"payMoney":1,"payData":$prepay}""")
        screen.click(R.id.tv_auth)
        awaitRequest("v4/lock/experience")
        // A cancelled payment sends no comparison.
        weChatAnswers(-2)
        Screens.idle()
        assertNull(backend.last("v2/user/faceAuth3"))
        // No new click follows: the order already placed is now answered with errCode 0, and its
        // comparison is refused.
        refuse("v2/user/faceAuth3", "人脸与身份证不一致")
        weChatAnswers(0)
        awaitRequest("v2/user/faceAuth3")
        assertEquals("人脸与身份证不一致", lastToast())
        // A refused comparison keeps ISAUTH at 0 and the photo row visible, so the user can try
        // again.
        assertEquals(0, UserPreference.getInt(UserPreference.ISAUTH, 0))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_photo).visibility)
    }

    @Test
    fun retakeThePhoto() {
        val screen = open(face)
        // the retake control works once the photo on file is shown
        assertTrue(await { screen.findViewById<View>(R.id.tv_reUp).hasOnClickListeners() })
        screen.click(R.id.tv_reUp)
        val camera = nextCamera(screen)!!
        backend.reply("v4/user/uploadFaceImg", "\"http://127.0.0.1:18080/img/face2.png\"")
        cameraReturns(screen, camera)
        // The retaken photo's URL is recorded in place of the one on file.
        assertEquals("""{"uid":12,"imgUrl":"http://127.0.0.1:18080/img/face2.png"}""", awaitRequest("v2/user/addFaceImg").data)
        // the new photo is the one compared
        backend.reply("v4/lock/experience", """{"needPay":1,"payMoney":1,"payData":$prepay}""")
        screen.click(R.id.tv_auth)
        awaitRequest("v4/lock/experience")
        weChatAnswers(0)
        assertEquals("""{"uid":12,"face_img_url":"http://127.0.0.1:18080/img/face2.png"}""", awaitRequest("v2/user/faceAuth3").data)
    }

    @Test
    fun deleteTheVerification() {
        storeUser()
        // Starts already verified (ISAUTH 1 and is_auth 1), so btn_finish is shown and opens the
        // delete dialog.
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        backend.reply("v1/user/userInfo", """{"is_auth":1}""")
        backend.reply("v1/user/authInfo", idOnFile(face))
        val screen = Screens.start(Intent(Screens.app, IdentityAuthenActivity::class.java))
        awaitRequest("v1/user/authInfo")
        screen.click(R.id.btn_finish)
        Screens.dialog()!!.findViewById<View>(R.id.tv_delete).performClick()
        // Deletion sends only the uid, resets ISAUTH to 0 and closes the screen.
        assertEquals("""{"uid":12}""", awaitRequest("v4/user/deleteData").data)
        assertEquals(0, UserPreference.getInt(UserPreference.ISAUTH, 1))
        assertTrue(screen.isFinishing)
    }
}
