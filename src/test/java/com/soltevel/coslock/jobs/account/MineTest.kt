/*
 * Exercises the Me tab of MainActivity and the screens it opens. Each screen is started with a
 * stored user and driven against the test backend. Profile tests go through profile, which waits
 * for getUserInfo before fields are read; edits go out as updateUserInfo, and the editing screen
 * finishes on success. Picker, permission and lifecycle steps are driven by hand: pick calls the
 * picture selector's result listener, the permission fragment's onRequestPermissionsResult is
 * called directly, and the WxBindActivity controller is stepped from pause back to resume.
 * Messages are loaded page by page through messageList and removed by swipe.
 */
package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.app.AppTest
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AboutUsActivity
import com.soltevel.coslock.activity.EmilSetActivity
import com.soltevel.coslock.activity.GatewayActivity
import com.soltevel.coslock.activity.GenderActivity
import com.soltevel.coslock.activity.LanguageSelectActivity
import com.soltevel.coslock.activity.LoraListActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.ManagerCardActivity
import com.soltevel.coslock.activity.MeActivity
import com.soltevel.coslock.activity.MessageActivity
import com.soltevel.coslock.activity.MoreSettingActivity
import com.soltevel.coslock.activity.PayActivity
import com.soltevel.coslock.activity.SetLockActivity
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.activity.UserInfoActivity
import com.soltevel.coslock.activity.WebActivity
import com.soltevel.coslock.activity.WxBindActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The Me tab and what it opens: profile (avatar, nickname, e-mail, gender), language, about, messages. */
class MineTest : AppTest() {

    /**
     * The nickname is stored before MainActivity starts so the Me tab can show it, then the tab is
     * switched to Me.
     */
    private fun meTab(): Activity {
        storeUser()
        UserPreference.putString(UserPreference.NICKNAME, "张三")
        val main = Screens.start(Intent(Screens.app, MainActivity::class.java))
        main.click(R.id.rl_mime)
        Screens.idle()
        return main
    }

    /**
     * extras runs on the intent before launch, so a test can add extras.
     */
    private fun start(cls: Class<out Activity>, extras: Intent.() -> Unit = {}): Activity {
        storeUser()
        return Screens.start(Intent(Screens.app, cls).apply(extras))
    }

    /**
     * more is appended to the user JSON of the getUserInfo reply, for example a sex or email
     * field.
     */
    private fun profile(more: String = ""): Activity {
        backend.reply("v4/lock/getUserInfo", Acct.user(more = more))
        val profile = start(UserInfoActivity::class.java)
        awaitRequest("v4/lock/getUserInfo")
        return profile
    }

    @Test
    fun theMeTabShowsMeAndOpensEachOfItsRows() {
        val main = meTab()
        assertEquals("张三", main.findViewById<TextView>(R.id.tv_username).text)
        assertTrue(main.findViewById<TextView>(R.id.tv_userphone).text.endsWith("12"))
        // The default locale is not Chinese, so the row stays hidden; the next test sets zh-rCN to
        // reach it.
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_wx).visibility) // only in Chinese
        // Each row must start its screen; all nine are checked in one loop over this map.
        val rows = mapOf(R.id.rl_userinfo to UserInfoActivity::class.java, R.id.fl_mPassword to ManagerCardActivity::class.java,
            R.id.fl_message to MessageActivity::class.java, R.id.fl_gateway to GatewayActivity::class.java,
            R.id.fl_lora to LoraListActivity::class.java, R.id.tv_add to SetLockActivity::class.java,
            R.id.rl_setting to MoreSettingActivity::class.java, R.id.rl_us to AboutUsActivity::class.java,
            R.id.fl_language to LanguageSelectActivity::class.java)
        for ((row, screen) in rows) {
            main.click(row)
            assertEquals(screen.name, Acct.started(main)!!.component!!.className)
        }
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    fun bindingWeChatForNoticesShowsTheQrCodeAndNotesTheBindingOnReturn() {
        // Under zh-rCN the fl_wx row is shown and starts WxBindActivity.
        val main = meTab()
        main.click(R.id.fl_wx)
        val intent = Acct.started(main)!!
        assertEquals(WxBindActivity::class.java.name, intent.component!!.className)
        // The started intent is built into a real activity through a controller so its lifecycle
        // can be stepped later.
        val screen = Robolectric.buildActivity(WxBindActivity::class.java, intent).setup()
        val bind = screen.get()

        // followOa answers with an address, which the screen renders as a QR bitmap while hiding
        // the bind button; the request carries the user id as uid.
        backend.reply("v4/user/followOa", "\"http://weixin.qq.com/q/abc\"")
        bind.click(R.id.tv_bind)
        assertEquals("12", awaitRequest("v4/user/followOa").fields["uid"])
        val qr = bind.findViewById<ImageView>(R.id.iv_qr)
        assertEquals(View.VISIBLE, qr.visibility)
        assertNotNull((qr.drawable as BitmapDrawable).bitmap)
        assertEquals(View.GONE, bind.findViewById<View>(R.id.tv_bind).visibility)

        // On return the screen reloads the user, and an oa_open_id in the reply makes BIND 1.
        backend.reply("v1/user/userInfo", Acct.user(more = ""","oa_open_id":"oa1""""))
        screen.pause().stop().restart().start().resume() // back from WeChat
        awaitRequest("v1/user/userInfo")
        assertEquals(1, UserPreference.getInt(UserPreference.BIND, 0))
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    fun theOldMeScreenShowsMyRealNameAndTheBalanceThatOpensTheWallet() {
        // With ISAUTH 1 the screen shows REALNAME, and CASH appears with the yuan sign.
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        UserPreference.putString(UserPreference.REALNAME, "张真")
        UserPreference.putString(UserPreference.CASH, "8.50")
        val me = start(MeActivity::class.java)
        assertEquals("张真", me.findViewById<TextView>(R.id.tv_username).text)
        assertEquals("8.50元", me.findViewById<TextView>(R.id.tv_pay).text)
        me.click(R.id.fl_pay)
        assertEquals(PayActivity::class.java.name, Acct.started(me)!!.component!!.className)
    }

    @Test
    fun theProfileShowsMyDataAndTheAvatarGoesThroughThePicker() {
        val profile = profile(more = ""","sex":2,"email":"zhang@example.cn"""")
        assertEquals("张三", profile.findViewById<TextView>(R.id.tv_name).text)
        assertEquals(profile.getString(R.string.female), profile.findViewById<TextView>(R.id.tv_sex).text)
        assertEquals("zhang@example.cn", profile.findViewById<TextView>(R.id.tv_email).text)

        // Both permissions are granted up front, so the avatar tap goes straight to the picker.
        shadowOf(Screens.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        profile.click(R.id.iv_avatar)
        assertEquals(PictureSelectorSupporterActivity::class.java.name, Acct.started(profile)!!.component!!.className)
        backend.reply("v1/tools/upload", "\"http://127.0.0.1:18080/u/a.png\"")
        backend.reply("v4/lock/updateUserInfo", "\"\"")
        // The file holds 64 bytes. The upload sends it as file with dir lockImg, and the returned
        // address becomes the avatar in updateUserInfo.
        pick(File.createTempFile("avatar", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) })

        val upload = awaitRequest("v1/tools/upload")
        assertEquals("<file of 64 bytes>", upload.fields["file"])
        assertEquals("lockImg", Acct.sent(upload)["dir"].asString)
        assertEquals("http://127.0.0.1:18080/u/a.png", Acct.sent(awaitRequest("v4/lock/updateUserInfo"))["avatar"].asString)
        // After the update the profile reloads, making two getUserInfo requests in all.
        assertTrue(await { backend.requests().count { it.path == "v4/lock/getUserInfo" } == 2 })
    }

    /** The person picks [file] in the picker, which hands it back as the library does. */
    private fun pick(file: File) {
        // Builds a LocalMedia for the file and calls the onResultCallListener held in the
        // SelectorProviders config, as the picker would on a choice.
        val media = LocalMedia.generateLocalMedia(file.absolutePath, "image/png")
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(media))
    }

    @Test
    fun theAvatarAsksForCameraAndPhotosAndARefusalOpensNoPicker() {
        val profile = profile()
        profile.click(R.id.iv_avatar)
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        // Closing the dialog triggers the permission request; Robolectric records the permissions
        // asked, camera then photos.
        val asked = shadowOf(profile).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), asked.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Acct.started(profile)!!.action) // the system's dialog
        (profile as FragmentActivity).supportFragmentManager.findFragmentByTag("com.yanzhenjie.permission.PermissionFragment")!!
            .onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // Both are denied by feeding the result straight to the permission fragment; after idling,
        // no picker has been started.
        Screens.idle()
        assertNull(Acct.started(profile))

        profile.click(R.id.iv_avatar)
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        Acct.started(profile) // the system's dialog again
        // The grant is also set on the shadow, so later permission checks agree with the granted
        // result fed to the fragment.
        shadowOf(Screens.app).grantPermissions(*asked)
        profile.supportFragmentManager.findFragmentByTag("com.yanzhenjie.permission.PermissionFragment")!!
            .onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        Screens.idle()
        assertEquals(PictureSelectorSupporterActivity::class.java.name, Acct.started(profile)!!.component!!.className)
    }

    @Test
    fun theNicknameIsChangedFromTheProfile() {
        val profile = profile()
        // The nickname is edited on a separate note screen, prefilled with the current name.
        profile.click(R.id.tv_name)
        val intent = Acct.started(profile)!!
        assertEquals(UpdatePasswordNoteActivity::class.java.name, intent.component!!.className)
        val edit = Screens.start(intent)
        assertEquals("张三", edit.findViewById<TextView>(R.id.et_note).text.toString())

        // An empty name is refused with content_is_empty before any request.
        edit.type(R.id.et_note, "")
        edit.click(R.id.tv_finish)
        assertEquals(edit.getString(R.string.content_is_empty), lastToast())
        backend.reply("v4/lock/updateUserInfo", "\"\"")
        edit.type(R.id.et_note, "李四")
        edit.click(R.id.tv_finish)
        val sent = Acct.sent(awaitRequest("v4/lock/updateUserInfo"))
        assertEquals("李四", sent["nickname"].asString)
        // uid 12 is the stored user's id.
        assertEquals(12, sent["uid"].asInt)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun theMailIsSetWithTheCodeSentToIt() {
        val profile = profile()
        profile.click(R.id.tv_email)
        val mail = Screens.follow(profile)!!
        assertEquals(EmilSetActivity::class.java, mail.javaClass)
        backend.reply("v4/lock/sendEmail", "\"\"")
        mail.type(R.id.ed_mail, "zhang@example.cn")
        // bt_get sends a code to the typed address; bt_cp later sends address and code together to
        // updateUserInfo.
        mail.click(R.id.bt_get)
        assertEquals("zhang@example.cn", Acct.sent(awaitRequest("v4/lock/sendEmail"))["email"].asString)

        backend.reply("v4/lock/updateUserInfo", "\"\"")
        mail.type(R.id.ed_code, "123456")
        mail.click(R.id.bt_cp)
        val sent = Acct.sent(awaitRequest("v4/lock/updateUserInfo"))
        assertEquals("zhang@example.cn", sent["email"].asString)
        assertEquals("123456", sent["code"].asString)
        assertTrue(mail.isFinishing)
    }

    @Test
    fun theMailScreenChecksTheAddressTheCodeAndTheServerAnswer() {
        val mail = start(EmilSetActivity::class.java)
        // Checks run in order: the address format for both buttons, then the code. Nothing reaches
        // updateUserInfo until both are valid.
        mail.type(R.id.ed_mail, "zhang@")
        mail.click(R.id.bt_get)
        assertEquals(mail.getString(R.string.input_corret_mail), lastToast())
        mail.click(R.id.bt_cp)
        assertEquals(mail.getString(R.string.input_corret_mail), lastToast())
        mail.type(R.id.ed_mail, "zhang@example.cn")
        mail.click(R.id.bt_cp)
        assertEquals(mail.getString(R.string.plz_input_code), lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lock/updateUserInfo"))

        // When the server refuses, its message is toasted and the screen stays open.
        Acct.refuse(backend, "v4/lock/updateUserInfo", "验证码错误")
        mail.type(R.id.ed_code, "000000")
        mail.click(R.id.bt_cp)
        awaitRequest("v4/lock/updateUserInfo")
        assertEquals("验证码错误", lastToast())
        assertTrue(!mail.isFinishing)
    }

    @Test
    fun theGenderIsPickedAndSaved() {
        val profile = profile(more = ""","sex":2""")
        profile.click(R.id.fl_gender)
        val intent = Acct.started(profile)!!
        assertEquals(GenderActivity::class.java.name, intent.component!!.className)
        // The current sex, 2, is passed as position; picking male then saves sex 1.
        assertEquals(2, intent.getIntExtra("position", 0))
        val gender = Screens.start(intent)
        backend.reply("v4/lock/updateUserInfo", "\"\"")
        gender.click(R.id.iv_male)
        gender.click(R.id.tv_save)
        assertEquals(1, Acct.sent(awaitRequest("v4/lock/updateUserInfo"))["sex"].asInt)
        assertTrue(gender.isFinishing)
    }

    @Test
    fun aLanguageIsPickedSavedAndTheAppRestartsInIt() {
        val languages = start(LanguageSelectActivity::class.java)
        val list = languages.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 is English. Saving stores en and index 1, then restarts MainActivity in a new,
        // cleared task; a fresh language screen then marks row 1 with the tick.
        assertEquals("English", Screens.rows(list, R.id.tv_language)[1])
        Screens.row(list, 1).findViewById<View>(R.id.fl_root).performClick()
        languages.click(R.id.tv_save)

        assertEquals("en", UserPreference.getString(UserPreference.LANGUAGE, ""))
        assertEquals(1, UserPreference.getInt(UserPreference.LANGUAGEID, 0))
        val restart = Acct.started(languages)!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals(View.VISIBLE, Screens.row(Screens.start(Intent(Screens.app, LanguageSelectActivity::class.java))
            .findViewById(R.id.recyclerView), 1).findViewById<View>(R.id.iv_tick).visibility)
    }

    @Test
    fun aboutUsOpensTheSiteAndTheTermsInTheWebPage() {
        val about = start(AboutUsActivity::class.java)
        // Each of the three rows opens WebActivity with its address as the url extra.
        val pages = listOf(R.id.fl_gw to Constants.GW, R.id.fl_term to Constants.PRIVACY_ADDRESS_EN, R.id.fl_UG to Constants.USER_AGREEMENT_EN)
        for ((row, url) in pages) {
            about.click(row)
            val intent = Acct.started(about)!!
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            assertEquals(url, intent.getStringExtra("url"))
        }
        val web = Screens.start(Intent(Screens.app, WebActivity::class.java).putExtra("url", Constants.USER_AGREEMENT_EN))
        // The web screen loads the url extra into its WebView; back finishes it.
        assertEquals(Constants.USER_AGREEMENT_EN, shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        web.click(R.id.iv_back)
        assertTrue(web.isFinishing)
    }

    private fun message(id: Int, content: String) =
        """{"message_id":$id,"nickname":"李四","avatar":"","content":"$content","create_time":"2024-05-01","note":"前门","bluetooth":"LOCK37"}"""

    /**
     * Wraps items with current_page and last_page; the first reply's last = 2 is what lets a
     * pull-up fetch page 2.
     */
    private fun messages(vararg items: String, page: Int = 1, last: Int = 1) =
        """{"data":[${items.joinToString(",")}],"current_page":$page,"last_page":$last}"""

    @Test
    fun messagesAreReadPagedAndDeleted() {
        backend.reply("v4/lock/messageList", messages(message(1, "开门"), message(2, "关门"), last = 2))
        val screen = start(MessageActivity::class.java)
        assertEquals(1, Acct.sent(awaitRequest("v4/lock/messageList"))["page"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(await { list.adapter?.itemCount == 2 })
        assertEquals(listOf("开门", "关门"), Screens.rows(list, R.id.tv_content))
        // The time line joins create_time, two spaces, the from2 string and the lock's note.
        assertEquals("2024-05-01  " + screen.getString(R.string.from2) + "前门", Screens.rows(list, R.id.tv_time)[0])

        backend.reply("v4/lock/messageList", messages(message(3, "报警"), page = 2, last = 2))
        backend.requests().clear()
        Acct.pullUp(screen.findViewById(R.id.smartRefresh))
        assertEquals(2, Acct.sent(awaitRequest("v4/lock/messageList"))["page"].asInt)
        assertEquals(listOf("开门", "关门", "报警"), Screens.rows(list, R.id.tv_content))

        backend.reply("v4/lock/deleteMessage", "\"\"")
        backend.reply("v4/lock/messageList", messages(message(1, "开门"), message(3, "报警")))
        backend.requests().clear()
        // Swiping row 1 deletes message 2. The list then reloads from page 1, replacing the three
        // rows with the two that the reply returns.
        Acct.swipeMenu(list, 1)
        assertEquals(2, Acct.sent(awaitRequest("v4/lock/deleteMessage"))["message_id"].asInt)
        assertEquals(1, Acct.sent(awaitRequest("v4/lock/messageList"))["page"].asInt)
        assertEquals(listOf("开门", "报警"), Screens.rows(list, R.id.tv_content))
    }
}
