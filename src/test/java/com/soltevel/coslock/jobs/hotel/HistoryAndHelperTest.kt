/*
 * Covers two screens that each send one request on opening. CheckHistoryActivity loads
 * checkHistory and lists its rows. StoreHelperActivity loads hotelInfo, draws a QR image, saves it
 * to storage and starts VipUpActivity with the member level. Each test stores the user and queues
 * the reply before starting the screen, because the request goes out as it opens.
 */
package com.soltevel.coslock.jobs.hotel

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.CheckHistoryActivity
import com.soltevel.coslock.activity.StoreHelperActivity
import com.soltevel.coslock.activity.VipUpActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Check-in history (CheckHistoryActivity) and the self check-in helper (StoreHelperActivity). */
class HistoryAndHelperTest : AppTest() {

    @Test
    fun checkInHistoryIsListed() {
        storeUser()
        // The reply is paged: rows under data plus current_page and last_page, here a single page
        // of two rows.
        backend.reply("v4/lock/checkHistory", """{"data":[{"lock_id":1,"nickname":"张三","avatar":"","create_time":"2024-05-01 14:00",""" +
            """"status":1,"open_type":"3","adminname":"","remarks":"","value":""},{"lock_id":2,"nickname":"李四","avatar":"",""" +
            """"create_time":"2024-05-02 15:00","status":1,"open_type":"1","adminname":"","remarks":"","value":""}],"current_page":1,"last_page":1}""")
        val screen = Screens.start(Intent(Screens.app, CheckHistoryActivity::class.java))
        val asked = Desk.sent(awaitRequest("v4/lock/checkHistory"))
        // Paging starts at page 0, with 15 rows per page.
        assertEquals(0, asked["page"].asInt)
        assertEquals(15, asked["pageSize"].asInt)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("张三", "李四"), Screens.rows(list, R.id.tv_name))
        assertEquals(listOf("2024-05-01 14:00", "2024-05-02 15:00"), Screens.rows(list, R.id.tv_openTime))
        // a row of a type that responds to taps leaves the screen as it is
        Screens.row(list, 1).findViewById<View>(R.id.rl_main).performClick()
        assertFalse(screen.isFinishing)
        // No screen is started by the tap.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun theSelfCheckInCodeIsSavedAndMembershipUpgraded() {
        storeUser()
        backend.reply("v4/lock/hotelInfo", """{"uid":12,"member":2}""")
        val helper = Screens.start(Intent(Screens.app, StoreHelperActivity::class.java))
        awaitRequest("v4/lock/hotelInfo")
        // A bitmap wider than zero shows that the QR image was drawn from the hotelInfo reply.
        assertTrue((helper.findViewById<ImageView>(R.id.iv_qr).drawable as BitmapDrawable).bitmap.width > 0)

        // The storage permission and the images directory are prepared before tv_dw, so that
        // saving can succeed.
        shadowOf(Screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        File(Screens.app.externalCacheDir, "images").mkdirs()
        helper.click(R.id.tv_dw)
        // The toast carries the saved path after its prefix; the path is read back to check that
        // the file exists and is non-empty.
        val saved = File(lastToast()!!.removePrefix("已保存到"))
        assertTrue(saved.isFile && saved.length() > 0)

        helper.click(R.id.tv_up)
        val up = shadowOf(helper).nextStartedActivity
        assertEquals(VipUpActivity::class.java.name, up.component!!.className)
        // The level passed on is the member value 2 from hotelInfo.
        assertEquals(2, up.getIntExtra("level", 0))
    }
}
