package com.soltevel.coslock.jobs.settings

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.UpdateLockVersionActivity
import com.soltevel.coslock.app.FakeLock
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.app.Screens.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/**
 * Firmware update (UpdateLockVersionActivity, with the extras LockSettingActivity's fl_update_version
 * gives). A version picked from the list is downloaded, then handed to the lock's OTA library (WSOTA),
 * which checks the file and would then seek the lock in its own OTA mode: a device step, not played here.
 */
class UpdateLockVersionTest : SetTest() {

    private fun versions(list: String): UpdateLockVersionActivity {
        storeUser()
        val lock = FakeLock()
        backend.reply("v4/lock/getFirmwaresList", list)
        val screen = open<UpdateLockVersionActivity>(Intent(Screens.app, UpdateLockVersionActivity::class.java)
            .putExtra("version", "1.0").putExtra("mac", lock.macId).putExtra("bluetooth", lock.name).putExtra("model", "MVL012"))
        assertEquals("MVL012", sent("v4/lock/getFirmwaresList").getString("model"))
        return screen
    }

    private fun list(url: String) =
        """[{"id":3,"version":"1.1","url":"$url","version_name":"V1.1","features":"修复开锁延迟","updated_at":"2026-12-01 10:00:00"}]"""

    private fun UpdateLockVersionActivity.status() = findViewById<TextView>(R.id.tv_status).text.toString()

    @Test
    fun aPickedVersionIsDownloadedAndCheckedByTheOtaLibrary() {
        val url = serve("/fw/MVL012_v1.1.bin", ByteArray(2048) { it.toByte() })
        val screen = versions(list(url))
        val row = row(screen.findViewById<RecyclerView>(R.id.recycler), 0)
        assertEquals(listOf("版本名称：V1.1", "版本特性：修复开锁延迟", "2026-12-01"),
            listOf(R.id.tv_name, R.id.tv_note, R.id.tv_time).map { row.findViewById<TextView>(it).text.toString() })
        row.findViewById<View>(R.id.iv_upgrade).performClick()
        // downloaded whole, then refused: the file is not an OTA firmware of the lock
        assertTrue(await { screen.status().endsWith("固件加载失败") })
        assertTrue(screen.status().contains("100%"))
        assertEquals(2048L, File(screen.externalCacheDir, "MVL012_v1.1.bin").length())
    }

    @Test
    fun aFirmwareThatCannotBeDownloadedFails() {
        val url = serve("/fw/other.bin", null)
        val screen = versions(list(url.replace("other", "MVL012_v1.1")))
        row(screen.findViewById<RecyclerView>(R.id.recycler), 0).findViewById<View>(R.id.iv_upgrade).performClick()
        assertTrue(await { screen.status().endsWith("升级失败") })
    }

    @Test
    fun withNoNewerVersionTheLockIsUpToDate() {
        val screen = versions("[]")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recycler).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_end).visibility)
    }
}
