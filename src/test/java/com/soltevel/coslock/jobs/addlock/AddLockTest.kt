/*
 * Tests the add-lock flow against a FakeLock, which the Bluetooth scan finds, and a fake backend.
 * SetLockActivity collects a name, a group and a picture, then starts AddLockActivity, which lists
 * the scanned locks. Tapping a row asks the server for keys, writes the admin frame "0a" to the
 * lock, and reports to bindSuccess, lockData and setGroup before going home. Other tests start
 * AddLockActivity directly through addLock(). They cover a lock that already has an admin, a
 * refusal by the lock or the server, missing Bluetooth permission, location turned off, and no
 * lock in range.
 */
package com.soltevel.coslock.jobs.addlock

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddLockActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.MakeGroupActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Setting up a new lock (name, group) and adding it over Bluetooth as its administrator. */
class AddLockTest : AppTest() {

    /**
     * Carries both annotations, so Adds.closeAll runs before and after every test, whatever an
     * earlier test left behind.
     */
    @Before
    @After
    fun close() = Adds.closeAll()

    /**
     * Adds.LIST is the id of the list these screens are read through.
     */
    private fun Activity.list() = findViewById<RecyclerView>(Adds.LIST)

    /** From the launcher to the home screen, then its middle button. */
    private fun setLockFromHome(): SetLockActivity {
        // The version check and the lock list are awaited, so the middle button is clicked on a
        // home screen that has finished loading.
        Adds.home()
        val welcome = Screens.launch()
        awaitRequest("app/version")
        val main = Adds.next(welcome)!!
        awaitRequest("v4/lockList")
        main.click(R.id.rl_tool)
        return Adds.next(main) as SetLockActivity
    }

    @Test
    fun middleButtonNamesGroupsAndAddsANewLockAsItsAdmin() {
        storeUser()
        // hasAdmin 0 makes the tap go straight to the key request; hasAdmin 1 leads to the admin
        // dialog instead, as in aLockThatHasAnAdminShowsWhomToCall.
        val lock = FakeLock(hasAdmin = 0)
        val setLock = setLockFromHome()

        setLock.click(R.id.fl_set_lock_name)
        val name = Adds.next(setLock) as UpdatePasswordNoteActivity
        name.type(R.id.et_note, "前门")
        name.click(R.id.tv_finish)
        // Adds.back returns from the child screen to setLock, so its result reaches setLock.
        Adds.back(setLock, name)
        assertEquals("前门", text(setLock, R.id.tv_lock_name))

        // One parent (id 3) and two children, 31 under 3 and 41 under 4. Choosing parent 3 must
        // list only child 31, whose name then shows as the group.
        Adds.groups(listOf(Adds.category(3, "一号楼")), listOf(Adds.category(31, "二层", 3), Adds.category(41, "大堂", 4)))
        setLock.click(R.id.fl_group)
        val group = Adds.next(setLock) as MakeGroupActivity
        awaitRequest("v4/hotel/parentCategoryList")
        Screens.row(group.list(), 0).performClick()
        awaitRequest("v4/hotel/categoryList")
        assertEquals(listOf("二层"), Screens.rows(group.list(), R.id.tv_name))
        Screens.row(group.list(), 0).performClick()
        Adds.back(setLock, group)
        assertEquals("二层", text(setLock, R.id.tv_group))

        // Both replies are set before finish, because the add screen makes these requests after a
        // row is tapped.
        backend.reply("v4/lock/getAesKey", Adds.ADMIN_KEYS)
        backend.reply("v3/lock/bindSuccess", "\"55\"")
        setLock.click(R.id.tv_finish)
        assertTrue(setLock.isFinishing)
        val add = Adds.next(setLock) as AddLockActivity
        // The scan finds the fake lock after the screen starts, so the list is polled until it has
        // one row.
        assertTrue(await { add.list().adapter?.itemCount == 1 })
        assertEquals(listOf(lock.name), Screens.rows(add.list(), R.id.tv_name))
        Screens.row(add.list(), 0).performClick()

        val aes = sent(awaitRequest("v4/lock/getAesKey"))
        // The key request carries the lock's mac and name, quantity "0.80", lockType "09", child
        // group 31 and its parent 3.
        assertEquals(listOf(lock.macId, lock.name, "0.80", "09", "31", "3"),
                listOf("mac_id", "bluetooth", "quantity", "lockType", "room_category_id", "parent_room_category_id").map { aes[it].asString })
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        // Exactly one 0a frame is sent, and its attributes must equal Adds.adminFrame.
        assertEquals(Adds.adminFrame, lock.sent("0a").single().attrs)
        val bound = sent(awaitRequest("v3/lock/bindSuccess"))
        assertEquals(lock.macId, bound["mac_id"].asString)
        assertEquals(1, bound["bind_type"].asInt)
        val data = sent(awaitRequest("v1/set/lockData"))
        assertEquals(listOf(lock.macId, "前门"), listOf(data["mac_id"].asString, data["note"].asString))
        val grouped = sent(awaitRequest("v4/lock/setGroup"))
        // manage_id 55 is the bindSuccess reply, sent on to setGroup together with group 31.
        assertEquals(listOf("55", "31"), listOf(grouped["manage_id"].asString, grouped["room_category_id"].asString))
        assertTrue(await { add.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPictureChosenForTheNewLockIsUploadedAndGoesWithIt() {
        storeUser()
        // The image permission is granted beforehand, so the picker opens without a permission
        // prompt.
        shadowOf(Screens.app).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        backend.reply("v1/tools/upload", "\"/uploads/lock.jpg\"")
        val set = Adds.start(SetLockActivity::class.java)
        // PictureSelector drops a tap within 600 ms of its last one: a second passes first
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        set.click(R.id.fl_pic)
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(set).nextStartedActivity.component!!.className)
        // the gallery's side: the person picked one photo
        val photo = File(Screens.app.cacheDir, "lock.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Calls the picker library's result listener directly, as the gallery would, with one
        // 64-byte file.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { path = photo.absolutePath }))
        Screens.idle()
        // The upload is tagged with the dir "lockImg".
        assertEquals("lockImg", sent(awaitRequest("v1/tools/upload"))["dir"].asString)
        set.click(R.id.tv_finish)
        // The path the server returned from the upload is passed on to the next screen as "path".
        assertEquals("/uploads/lock.jpg", shadowOf(set).nextStartedActivity.getStringExtra("path"))
    }

    /** The add screen started as the set-up screen starts it (floor 31 of building 3, name "前门"). */
    private fun addLock(): AddLockActivity = Adds.start(AddLockActivity::class.java,
            "id" to 31, "note" to "前门", "path" to "", "pid" to 3) as AddLockActivity

    /** The server's answer to who administers a lock (v3/lock/lockAdminNew, plain JSON). */
    private fun adminIs(mobile: String, manageId: Int) = backend.rawReply("v3/lock/lockAdminNew",
            """{"code":0,"msg":"","lockInfo":{"mobile":"$mobile","manage_id":$manageId}}""")

    /**
     * With no extras, the note is empty and room_category_id falls back to 0; manage_id 56 comes
     * from the bindSuccess reply.
     */
    @Test
    fun theHotelToolsAddALockWithNeitherNameNorGroup() {
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        backend.reply("v4/lock/getAesKey", Adds.ADMIN_KEYS)
        backend.reply("v3/lock/bindSuccess", "\"56\"")
        // as the hotel tools open it: no extras
        val add = Adds.start(AddLockActivity::class.java)
        assertTrue(await { add.list().adapter?.itemCount == 1 })
        Screens.row(add.list(), 0).performClick()
        assertEquals(lock.macId, sent(awaitRequest("v3/lock/bindSuccess"))["mac_id"].asString)
        val data = sent(awaitRequest("v1/set/lockData"))
        assertEquals(listOf(lock.macId, ""), listOf(data["mac_id"].asString, data["note"].asString))
        val grouped = sent(awaitRequest("v4/lock/setGroup"))
        assertEquals(listOf("56", "0"), listOf(grouped["manage_id"].asString, grouped["room_category_id"].asString))
        assertTrue(await { add.isFinishing })
    }

    @Test
    fun aLockThatHasAnAdminShowsWhomToCall() {
        storeUser()
        val owned = FakeLock(name = "MVL38", mac = "AA:BB:CC:DD:EE:01", hasAdmin = 1)
        val add = addLock()
        assertTrue(await { add.list().adapter?.itemCount == 1 })
        // The admin reply is set after the list appears and before the tap that requests it.
        adminIs("13900000000", 7)
        Screens.row(add.list(), 0).performClick()
        val asked = awaitRequest("v3/lock/lockAdminNew")
        assertEquals(listOf(owned.macId, owned.name), listOf(asked.fields["mac_id"], asked.fields["bluetooth"]))
        val says = Screens.dialog()!!.findViewById<TextView>(R.id.tv_admin)
        // The text is the phone number followed by two strings; the span is looked up over the
        // first 11 characters, the length of the number.
        assertEquals("13900000000" + add.getString(R.string.isadmin_lin1) + add.getString(R.string.isadim_line2), says.text.toString())
        (says.text as Spanned).getSpans(0, 11, ClickableSpan::class.java).single().onClick(says)
        // Clicking the span dials the number and closes the dialog. No key request and no
        // Bluetooth connection follow.
        val call = shadowOf(add).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:13900000000", call.data.toString())
        assertNull(Screens.dialog())
        assertNull(backend.last("v4/lock/getAesKey"))
        assertFalse(owned.connected)

        // the server knows no admin phone for it: the screen closes
        adminIs("", 7)
        // With an empty admin phone, the tap ends by finishing the screen, again without a key
        // request.
        Screens.row(add.list(), 0).performClick()
        awaitRequest("v3/lock/lockAdminNew")
        assertTrue(await { add.isFinishing })
        assertNull(backend.last("v4/lock/getAesKey"))
    }

    @Test
    fun aLockRefusingTheAdminIsNotBound() {
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        // Sets the lock's answer to 0a to the refusal case; "02" to "00" further down is the
        // answer the lock accepts.
        lock.answer("0a", "02" to "01")
        backend.reply("v4/lock/getAesKey", Adds.ADMIN_KEYS)
        val add = addLock()
        assertTrue(await { add.list().adapter?.itemCount == 1 })
        Screens.row(add.list(), 0).performClick()
        awaitRequest("v4/lock/getAesKey")
        assertTrue(await { lock.sent("0a").isNotEmpty() })
        assertTrue(await { lastToast() == add.getString(R.string.opt_fail) })
        // The sleep lets a late reply arrive, and idle runs whatever it posted, before the absence
        // of bindSuccess is asserted.
        Thread.sleep(200)
        Screens.idle()
        assertNull(backend.last("v3/lock/bindSuccess"))
        assertFalse(add.isFinishing)

        // a second try the lock accepts is bound: the refusal's reply is not read with it
        lock.answer("0a", "02" to "00")
        // bindSuccess is only stubbed now, so the accepted second try is what gets bound.
        backend.reply("v3/lock/bindSuccess", "\"56\"")
        Screens.row(add.list(), 0).performClick()
        assertEquals(lock.macId, sent(awaitRequest("v3/lock/bindSuccess"))["mac_id"].asString)
    }

    @Test
    fun theServerRefusingTheKeysLeavesTheLockAlone() {
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        // Makes getAesKey fail with this message; the lock must then stay unconnected and receive
        // no frames.
        Adds.refuse("v4/lock/getAesKey", "该门锁已被绑定")
        val add = addLock()
        assertTrue(await { add.list().adapter?.itemCount == 1 })
        Screens.row(add.list(), 0).performClick()
        awaitRequest("v4/lock/getAesKey")
        assertTrue(await { lastToast() == "该门锁已被绑定" })
        assertFalse(lock.connected)
        assertTrue(lock.frames.isEmpty())
    }

    @Test
    fun withoutBluetoothPermissionItAsksFirstAndScansOnceGranted() {
        storeUser()
        val lock = FakeLock(hasAdmin = 0)
        shadowOf(Screens.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val add = addLock()
        Screens.dialog()!!.findViewById<View>(R.id.dialog_close).performClick()
        // The explaining dialog is closed and the system prompt is refused, so nothing is scanned.
        Screens.answerPermissions(add, grant = false)
        Screens.idle()
        assertEquals(0, add.list().adapter?.itemCount ?: 0)

        // Refused once, it is not asked again: a toast warns, until the permissions are given.
        addLock()
        // The second start shows this toast instead of asking again.
        assertEquals("定位权限获取失败，蓝牙操作可能会失败", lastToast())
        shadowOf(Screens.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Once the permissions are granted, a third start scans and lists the lock by its MAC.
        val again = addLock()
        assertTrue(await { again.list().adapter?.itemCount == 1 })
        assertEquals(listOf(lock.macId), Screens.rows(again.list(), R.id.tv_mac_adress))
    }

    @Test
    fun withLocationOffItSendsThePersonToTheSettings() {
        storeUser()
        FakeLock(hasAdmin = 0)
        val gps = shadowOf(Screens.app.getSystemService(LocationManager::class.java))
        // With GPS off, the screen asks to open the location settings before scanning.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val add = addLock()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertEquals(add.getString(R.string.need_bluetooth_and_address), shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertFalse(ask.isShowing)
        assertEquals(0, add.list().adapter?.itemCount ?: 0)

        // the person turns location on there, comes back and pulls the list down
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Adds.result reports the settings screen coming back cancelled; the intent it checks is
        // the location settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Adds.result(add, Activity.RESULT_CANCELED, null).action)
        // Pulling the list down scans again, now with location on.
        Adds.pullDown(add.findViewById(R.id.smartRefreshAdd))
        assertTrue(await { add.list().adapter?.itemCount == 1 })
    }

    @Test
    fun noLockInRangeIsSaid() {
        storeUser()
        // inRange false keeps the lock out of the scan results.
        FakeLock(hasAdmin = 0, inRange = false)
        val add = addLock()
        // The main looper is advanced 16 seconds so that any scan timeout set below that has run
        // and the not-found hint is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(add.getString(R.string.davice_not_find), text(add, R.id.tv_hint))
        assertEquals(0, add.list().adapter?.itemCount ?: 0)
    }
}
