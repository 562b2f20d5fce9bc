/*
 * Checks WXPayEntryActivity against WeChat's answers: errCodes -1 and -2 only toast, while 0 posts
 * a single PayEvent carrying extData as the order id.
 */
package com.soltevel.coslock.jobs.guest

import com.soltevel.coslock.bean.PayEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** WeChat's answer to a payment, as its app delivers it to WXPayEntryActivity. */
class WXPayEntryTest : GuestTest() {

    @Test
    fun onlyAPaidOrderIsAnnounced() {
        val events = PayEvents()
        events.during {
            weChatAnswers(-1, "o41")
            assertEquals("支付错误", lastToast())
            weChatAnswers(-2, "o41")
            assertEquals("订单已取消", lastToast())
            assertTrue(events.got.isEmpty())
            weChatAnswers(0, "o42")
        }
        // Only o42 is recorded, and only once; the collector is unregistered once the block ends.
        assertEquals(listOf(PayEvent("o42")), events.got)
    }
}
