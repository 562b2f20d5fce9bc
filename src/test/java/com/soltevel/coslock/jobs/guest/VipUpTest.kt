/*
 * Tests membership purchase. The labels on tv_up1 and tv_up2 depend on the level extra. A tap on
 * tv_up2 posts v4/lock/buyMember with a price and member level, and WeChat's errCode 0 answer
 * stores the new MEMBER level and relabels the button. A cancelled or refused order leaves MEMBER
 * and the labels as they were.
 */
package com.soltevel.coslock.jobs.guest

import android.content.Intent
import android.widget.TextView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.VipUpActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Test

/** Membership (VipUpActivity, started by the store helper with the current "level"). */
class VipUpTest : GuestTest() {

    private fun open(level: Int) = Screens.start(Intent(Screens.app, VipUpActivity::class.java).putExtra("level", level))

    @Test
    fun choosePlanAndPay() {
        storeUser()
        val vip = open(0)
        backend.reply("v4/lock/buyMember", prepay)
        vip.click(R.id.tv_up2)
        // Plan 2 chosen from level 0 sends price 30000 and member 2.
        assertEquals("""{"uid":12,"price":30000,"member":2}""", awaitRequest("v4/lock/buyMember").data)
        weChatAnswers(0)
        assertEquals("充值成功", lastToast())
        assertEquals(2, UserPreference.getInt(UserPreference.MEMBER, 0))
        // At the bought level, the button offers renewal instead of an upgrade.
        assertEquals("马上续费", vip.findViewById<TextView>(R.id.tv_up2).text.toString())
    }

    @Test
    fun unpaidPlanLeavesTheLevel() {
        storeUser()
        UserPreference.putInt(UserPreference.MEMBER, 1)
        val vip = open(1)
        // At level 1, tv_up1 offers renewal; tv_up2 offers an upgrade, as checked after the
        // cancellation.
        assertEquals("马上续费", vip.findViewById<TextView>(R.id.tv_up1).text.toString())
        backend.reply("v4/lock/buyMember", prepay)
        vip.click(R.id.tv_up2)
        awaitRequest("v4/lock/buyMember")
        weChatAnswers(-2)
        assertEquals(1, UserPreference.getInt(UserPreference.MEMBER, 0))
        assertEquals("马上升级", vip.findViewById<TextView>(R.id.tv_up2).text.toString())
    }

    @Test
    fun refusedOrderShowsTheReason() {
        storeUser()
        val vip = open(2)
        // At level 2, tv_up1 reads as the highest level, yet tv_up2 still sends an order.
        assertEquals("已是最高版本", vip.findViewById<TextView>(R.id.tv_up1).text.toString())
        refuse("v4/lock/buyMember", "门店不存在")
        vip.click(R.id.tv_up2)
        awaitRequest("v4/lock/buyMember")
        assertEquals("门店不存在", lastToast())
    }
}
