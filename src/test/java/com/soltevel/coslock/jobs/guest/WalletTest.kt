/*
 * Tests the wallet screen. Opening it reads v4/lock/orderList, shows total_money, stores it as
 * CASH and lists the bills. Recharge goes through a dialog that posts the amount to
 * v4/lock/recharge and hands payData to WeChat; only a paid answer makes the wallet read orderList
 * again. Withdrawal is decided on the device from the stored balance. The tests change that
 * balance by scripting a new orderList reply and sending a paid answer to make the wallet reload
 * it.
 */
package com.soltevel.coslock.jobs.guest

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.PayActivity
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.constants.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Wallet (PayActivity): bills, recharge through WeChat Pay, withdraw. */
class WalletTest : GuestTest() {

    /**
     * One bill on a single page; the total of 120.50 is replaced in the withdrawal test.
     */
    private val bills = """{"moneyInfo":{"total_money":"120.50"},"orderList":{"data":[{"order_cost":"30.00","create_time":"2024-05-01 10:00","showMessage":"充值"}],"current_page":1,"last_page":1}}"""

    private fun open(): Activity {
        storeUser()
        backend.reply("v4/lock/orderList", bills)
        val wallet = Screens.start(Intent(Screens.app, PayActivity::class.java))
        awaitRequest("v4/lock/orderList")
        return wallet
    }

    private fun recharge(wallet: Activity, amount: String) {
        wallet.click(R.id.tv_charge)
        val dialog = Screens.dialog()!!
        dialog.findViewById<EditText>(R.id.edi_content).setText(amount)
        // fl_sure confirms the amount; an empty amount is caught before any request is sent.
        dialog.findViewById<View>(R.id.fl_sure).performClick()
    }

    @Test
    fun seeBills() {
        val wallet = open()
        assertEquals("120.50", wallet.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals("120.50", UserPreference.getString(UserPreference.CASH, ""))
        val list = wallet.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.idle()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("30.00", row.findViewById<TextView>(R.id.tv_money).text.toString())
        assertEquals("充值", row.findViewById<TextView>(R.id.tv_note).text.toString())
        assertEquals(View.GONE, wallet.findViewById<View>(R.id.iv_list_empty).visibility)
    }

    @Test
    fun rechargePaidThroughWeChat() {
        val wallet = open()
        backend.reply("v4/lock/recharge", """{"needPay":1,"payMoney":50,"payData":$prepay}""")
        recharge(wallet, "50")
        // money is sent as the typed string, not as a number.
        assertEquals("""{"uid":12,"money":"50"}""", awaitRequest("v4/lock/recharge").data)
        // Requests are cleared so that the awaitRequest below can only match a reload caused by
        // the payment.
        backend.requests().clear()
        weChatAnswers(0)
        assertEquals("充值成功", lastToast())
        // the balance is read again after the payment
        awaitRequest("v4/lock/orderList")
    }

    @Test
    fun unpaidRechargeIsNotCredited() {
        val wallet = open()
        backend.reply("v4/lock/recharge", """{"needPay":1,"payMoney":50,"payData":$prepay}""")
        recharge(wallet, "50")
        awaitRequest("v4/lock/recharge")
        backend.requests().clear()
        // Neither cancellation -2 nor error -1 reloads the bills, so no orderList request follows.
        weChatAnswers(-2)
        assertEquals("订单已取消", lastToast())
        weChatAnswers(-1)
        assertEquals("支付错误", lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lock/orderList"))
    }

    @Test
    fun rechargeNeedsAnAmountAndWithdrawNeedsAtLeast100() {
        val wallet = open()
        recharge(wallet, "")
        assertEquals("请输入金额", lastToast())
        Screens.idle()
        assertNull(backend.last("v4/lock/recharge"))
        // 120.50 in the wallet: over the minimum, withdrawal goes to the mini program
        wallet.click(R.id.tv_get)
        assertEquals("提现失败，请前往微信外星锁小程序联系客服解决", lastToast())
        // The boundary: 100 meets the minimum and gets the mini-program toast, while 99.99 is
        // below 100 and gets the minimum-amount toast.
        for ((money, toast) in listOf("100" to "提现失败，请前往微信外星锁小程序联系客服解决", "99.99" to "提现金额低于100，请满足最低提现要求后使用提现功能")) {
            backend.reply("v4/lock/orderList", bills.replace("120.50", money))
            backend.requests().clear()
            // An errCode 0 answer makes the wallet reload orderList even though no recharge was
            // started here, which is how the edited balance arrives.
            weChatAnswers(0)
            awaitRequest("v4/lock/orderList")
            wallet.click(R.id.tv_get)
            assertEquals(toast, lastToast())
        }
    }
}
