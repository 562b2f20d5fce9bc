/*
 * Opens the tools grid under a chosen locale and checks which screen each tile starts, reading the
 * started intents from the Robolectric shadow. Under the Chinese locale the ID tiles are shown,
 * and one of them starts two screens at once. Under the US locale both ID tiles are hidden.
 */
package com.soltevel.coslock.jobs.hotel

import android.content.Intent
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddLockActivity
import com.soltevel.coslock.activity.BreakfastCheckActivity
import com.soltevel.coslock.activity.CheckHistoryActivity
import com.soltevel.coslock.activity.CheckInActivity
import com.soltevel.coslock.activity.CheckOutActivity
import com.soltevel.coslock.activity.CheckOutCardActivity
import com.soltevel.coslock.activity.IdCardActivity
import com.soltevel.coslock.activity.IdPayActivity
import com.soltevel.coslock.activity.ManageCardActivity
import com.soltevel.coslock.activity.PriceSettingActivity
import com.soltevel.coslock.activity.SecondManagerActivity
import com.soltevel.coslock.activity.StoreHelperActivity
import com.soltevel.coslock.activity.StoreInformationActivity
import com.soltevel.coslock.activity.ToolActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The front-desk tools grid (ToolActivity; nothing in the program starts it). */
class ToolTest : AppTest() {

    /**
     * Clicks a tile, then drains each intent the click queued until nextStartedActivity gives
     * null, and returns them reversed. Draining also leaves the queue empty for the next tile.
     */
    private fun opened(tile: Int, from: android.app.Activity): List<String> {
        from.click(tile)
        val started = ArrayList<String>()
        while (true) started.add((shadowOf(from).nextStartedActivity ?: break).component!!.className)
        return started.reversed()
    }

    @Test
    fun eachTileOpensItsTool() {
        storeUser()
        // Set before the screen starts, since the title "工具" and the ID tiles are checked under
        // this qualifier.
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        val tools = Screens.start(Intent(Screens.app, ToolActivity::class.java))
        assertEquals("工具", tools.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        val tiles = mapOf(
            R.id.fl_add to AddLockActivity::class, R.id.fl_admins to SecondManagerActivity::class,
            R.id.fl_read to CheckOutCardActivity::class, R.id.fl_store_info to StoreInformationActivity::class,
            R.id.fl_price_set to PriceSettingActivity::class, R.id.fl_breakfast to BreakfastCheckActivity::class,
            R.id.fl_in to CheckInActivity::class, R.id.fl_out to CheckOutActivity::class,
            R.id.fl_record to CheckHistoryActivity::class, R.id.fl_statistics to ManageCardActivity::class)
        // Each tile in the map must start exactly one screen, its own.
        for ((tile, screen) in tiles) assertEquals(listOf(screen.java.name), opened(tile, tools))
        // the self check-in tile opens the QR helper and the ID registration over it
        assertEquals(listOf(StoreHelperActivity::class.java.name, IdCardActivity::class.java.name), opened(R.id.fl_self, tools))
        tools.click(R.id.fl_id)
        val idPay = shadowOf(tools).nextStartedActivity
        assertEquals(IdPayActivity::class.java.name, idPay.component!!.className)
        // The ID payment tile passes tool 1.
        assertEquals(1, idPay.getIntExtra("tool", 0))
    }

    @Test
    fun outsideChinaTheIdTilesAreGone() {
        storeUser()
        RuntimeEnvironment.setQualifiers("+en-rUS")
        val tools = Screens.start(Intent(Screens.app, ToolActivity::class.java))
        // Under en-rUS the self check-in and ID tiles are GONE, while fl_space turns INVISIBLE and
        // so still takes up its place in the grid.
        assertEquals(View.GONE, tools.findViewById<View>(R.id.fl_self).visibility)
        assertEquals(View.GONE, tools.findViewById<View>(R.id.fl_id).visibility)
        assertEquals(View.INVISIBLE, tools.findViewById<View>(R.id.fl_space).visibility)
        tools.click(R.id.iv_back)
        // Back only finishes the grid and starts nothing.
        assertEquals(true, tools.isFinishing)
        assertNull(shadowOf(tools).nextStartedActivity)
    }
}
