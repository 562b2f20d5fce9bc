/*
 * Tests SettingActivity, which is opened here directly with a Device for lock 37 tied to a
 * FakeLock's mac and name. settings() also stores the server key the presenter encrypts with; it
 * matches the key refuse() uses. The first test renames the lock through a dialog and opens three
 * rows' screens, and the second picks, uploads and saves the lock picture. The last three send a
 * command over Bluetooth. The server returns a payload, the screen writes it into a frame
 * attribute, the fake lock answers, and a toast reports success. confirm() taps the top dialog's
 * confirm button.
 */
package com.soltevel.coslock.jobs.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddUserActivity
import com.soltevel.coslock.activity.LimitPswdActivity
import com.soltevel.coslock.activity.LockRecordActivity
import com.soltevel.coslock.activity.SettingActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The older settings screen (SettingActivity: nothing starts it, so an intent with its "device").
 * Its presenter encrypts with the server key login keeps (UserPreference.KEY: md5 of open id, "____"
 * and uid; a user without WeChat has no open id).
 */
class SettingTest : SetTest() {

    private fun settings(lock: FakeLock): SettingActivity {
        storeUser()
        // The same md5 of "____12" that refuse() encrypts with, so refusals here can be read by
        // the presenter.
        UserPreference.putString(UserPreference.KEY, Util.encodeMd5("____12"))
        // The title shows the device's note, and its mac and bluetooth name point the screen at
        // this FakeLock.
        val device = Gson().fromJson("""{"lock_id":37,"mac_id":"${lock.macId}","note":"前门","bluetooth":"${lock.name}","image":""}""", Device::class.java)
        return open(Intent(Screens.app, SettingActivity::class.java).putExtra("device", device))
    }

    /**
     * The !! fails the test at once when no dialog is showing.
     */
    private fun confirm() = Screens.dialog()!!.findViewById<View>(R.id.btn_sure).performClick()

    /** The lock answers the [msgId] frame the screen wrote once the screen listens to it. */
    private fun lockAnswers(lock: FakeLock, msgId: String) {
        // The test waits for the written frame and idles the main looper before it answers. This
        // way the answer is sent only once the screen listens, as the doc comment says.
        assertTrue(await { lock.sent(msgId).isNotEmpty() })
        Screens.idle()
        // Attribute 02 set to 00 in a frame with the same msgId is what every test here uses as
        // the lock's success answer.
        lock.notify(FakeLock.frame(msgId, "02" to "00"))
    }

    @Test
    fun theNameIsSavedAndTheRowsOpenTheirScreens() {
        val screen = settings(FakeLock())
        assertEquals("前门", screen.findViewById<TextView>(R.id.tv_tittle).text.toString())
        screen.click(R.id.rl_settingLockName)
        // Confirming an empty name only toasts, and the lockData reply is queued afterwards for
        // the real rename.
        confirm()
        assertEquals("请输入设备名称！", lastToast())
        backend.reply("v1/set/lockData", "\"修改成功\"")
        screen.click(R.id.rl_settingLockName)
        Screens.dialog()!!.findViewById<TextView>(R.id.et_input).text = "后门"
        confirm()
        val sent = sent("v1/set/lockData")
        assertEquals(listOf(37, "后门"), listOf(sent.getInt("lock_id"), sent.getString("note")))
        assertEquals("修改成功", lastToast())
        // tv_value takes the new name once the server's reply has come back.
        assertEquals("后门", screen.findViewById<TextView>(R.id.tv_value).text.toString())
        for ((row, target) in listOf(R.id.rl_addUser to AddUserActivity::class, R.id.rl_limitPswd to LimitPswdActivity::class,
                R.id.rl_openLockRecord to LockRecordActivity::class)) {
            screen.click(row)
            // nextStartedActivity takes each started intent off the shadow's queue, so each pass
            // sees only what its own click started.
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(listOf(target.java.name, 37), listOf(next.component!!.className, next.getIntExtra("lock_id", 0)))
        }
    }

    @Test
    fun theLockPictureIsPickedUploadedAndSaved() {
        val screen = settings(FakeLock())
        val photo = File(Screens.app.cacheDir, "lock.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        fun pick() {
            // PictureSelector drops a tap within 600 ms of its last one: a second passes first
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            screen.click(R.id.rl_settingLockImage)
            // The picker is started for a result with request code 188. receiveResult below
            // answers that same intent with one picked photo.
            val picker = shadowOf(screen).nextStartedActivityForResult
            assertEquals(listOf("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", 188),
                listOf(picker.intent.component!!.className, picker.requestCode))
            // the gallery's side: the person picked one photo
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = photo.absolutePath })))
        }
        // First round: the upload is refused, so the upload-failure toast (with its trailing
        // space) shows and the progress bar is hidden again.
        refuse("v1/tools/upload", "上传失败")
        pick()
        awaitRequest("v1/tools/upload")
        assertTrue(await { lastToast() == "图片上传失败！ " })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressbar).visibility)
        // The backend is cleared before the new replies so the first round's refusal does not
        // answer the second pick.
        backend.clear()
        backend.reply("v1/tools/upload", "\"/uploads/lock.jpg\"")
        backend.reply("v1/set/lockData", "\"修改成功\"")
        pick()
        // The upload names the lockImg folder, and the path the server returns is the image that
        // lockData saves.
        assertEquals("lockImg", sent("v1/tools/upload").getString("dir"))
        val saved = sent("v1/set/lockData")
        assertEquals(listOf(37, "/uploads/lock.jpg"), listOf(saved.getInt("lock_id"), saved.getString("image")))
    }

    @Test
    fun theClockIsCalibratedOverBluetooth() {
        val lock = FakeLock()
        val screen = settings(lock)
        // The server supplies the time payload, and the screen writes it unchanged as attribute 0a
        // of frame 0d.
        backend.reply("v2/lock/sync/time", "\"00112233445566778899aabbccddeeff\"")
        screen.click(R.id.rl_resetTime)
        confirm()
        assertEquals(lock.macId, sent("v2/lock/sync/time").getString("mac_id"))
        lockAnswers(lock, "0d")
        assertEquals("00112233445566778899aabbccddeeff", lock.sent("0d").single().attrs["0a"])
        assertTrue(await { lastToast() == "更新时间成功!" })
    }

    @Test
    fun anEightDigitAdminPasswordIsSetOverBluetooth() {
        val lock = FakeLock()
        val screen = settings(lock)
        screen.click(R.id.rl_adminPswd)
        // Seven digits are refused with a toast; only the eight-digit entry below goes to the
        // server.
        Screens.dialog()!!.findViewById<TextView>(R.id.et_input).text = "1234567"
        confirm()
        assertEquals("请输入规定位数密码！", lastToast())
        // This follows the same pattern as the clock test: the server's payload travels as
        // attribute 03 of frame 0a.
        backend.reply("v1/lock/addPassword", "\"ffeeddccbbaa99887766554433221100\"")
        screen.click(R.id.rl_adminPswd)
        Screens.dialog()!!.findViewById<TextView>(R.id.et_input).text = "12345678"
        confirm()
        assertEquals("12345678", sent("v1/lock/addPassword").getString("password"))
        lockAnswers(lock, "0a")
        assertEquals("ffeeddccbbaa99887766554433221100", lock.sent("0a").single().attrs["03"])
        assertTrue(await { lastToast() == "修改密码成功!" })
    }

    @Test
    fun aFactoryResetIsConfirmedByTheServer() {
        val lock = FakeLock()
        val screen = settings(lock)
        // The reset payload goes into attribute 05 of frame 0b. After the lock answers, the screen
        // reports back through callbackReset with the mac, toasts and closes.
        backend.reply("v4/lock/reset", "\"00112233445566778899aabbccddeeff\"")
        screen.click(R.id.rl_Restore)
        confirm()
        assertEquals(lock.macId, sent("v4/lock/reset").getString("mac_id"))
        lockAnswers(lock, "0b")
        assertEquals("00112233445566778899aabbccddeeff", lock.sent("0b").single().attrs["05"])
        assertEquals(lock.macId, sent("v2/lock/callbackReset").getString("mac_id"))
        assertTrue(await { lastToast() == "重置成功!" && screen.isFinishing })
    }
}
