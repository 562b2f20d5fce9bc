/*
 * Calls UserFaceLiveActivty's detection callback directly. When a detection completes, the best
 * image and the user's uid are uploaded to v2/user/addUserImg2. On success the reply is toasted,
 * ISAUTH is stored as 1 and the screen finishes. On a refusal the message is toasted and ISAUTH is
 * set to 0. A timeout, which comes with no images, toasts and finishes.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.baidu.idl.face.platform.FaceStatusEnum
import com.google.gson.JsonParser
import com.soltevel.coslock.activity.UserFaceLiveActivty
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

/** Liveness capture whose best frame is stored as the user's face (UserFaceLiveActivty; nothing starts it). */
class FaceLiveTest : GuestTest() {

    /**
     * A 48 by 64 JPEG of one solid colour, Base64 encoded without line breaks, built once and
     * compared verbatim with the uploaded field.
     */
    private val frame: String by lazy {
        val bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(210, 170, 140)) }
        Base64.encodeToString(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun completeLivenessAndUploadTheImage() {
        storeUser()
        val screen = Screens.start(Intent(Screens.app, UserFaceLiveActivty::class.java)) as UserFaceLiveActivty
        backend.reply("v2/user/addUserImg2", "\"认证成功\"")
        // The image passed under bestImage0 has to go out as bestImage.
        screen.onDetectCompletion(FaceStatusEnum.OK, "", hashMapOf("bestImage0" to frame))
        val sent = JsonParser.parseString(awaitRequest("v2/user/addUserImg2").data).asJsonObject
        assertEquals(12, sent["uid"].asInt)
        assertEquals(frame, sent["bestImage"].asString)
        assertEquals("认证成功", lastToast())
        assertEquals(1, UserPreference.getInt(UserPreference.ISAUTH, 0))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refusedOrTimedOut() {
        storeUser()
        // ISAUTH starts at 1, so its reset to 0 by the refusal can be seen.
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        val screen = Screens.start(Intent(Screens.app, UserFaceLiveActivty::class.java)) as UserFaceLiveActivty
        refuse("v2/user/addUserImg2", "未检测到人脸")
        screen.onDetectCompletion(FaceStatusEnum.OK, "", hashMapOf("bestImage0" to frame))
        awaitRequest("v2/user/addUserImg2")
        assertEquals("未检测到人脸", lastToast())
        assertEquals(0, UserPreference.getInt(UserPreference.ISAUTH, 1))
        val again = Screens.start(Intent(Screens.app, UserFaceLiveActivty::class.java)) as UserFaceLiveActivty
        // A timeout comes with no images, yet it toasts and finishes the screen.
        again.onDetectCompletion(FaceStatusEnum.Error_DetectTimeout, "", null)
        assertEquals("采集超时", lastToast())
        assertTrue(again.isFinishing)
    }
}
