/*
 * Tests NoticeSetActivity in its message mode (extra type 9) for lock 37 against the fake backend.
 * message() stores the user and opens the screen. Each test types into et_notice, taps iv_finish,
 * then checks the sendMessage body, the toast and whether the screen closes. Replies are queued
 * before the tap that sends the request.
 */
package com.soltevel.coslock.jobs.settings

import android.content.Intent
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.NoticeSetActivity
import com.soltevel.coslock.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A message to the lock's users (NoticeSetActivity type 9, as BluetoothActivity's function 9 opens it). */
class NoticeSetTest : SetTest() {

    private fun message(): NoticeSetActivity {
        storeUser()
        return open(Intent(Screens.app, NoticeSetActivity::class.java).putExtra("type", 9).putExtra("id", 37).putExtra("data", ""))
    }

    @Test
    fun aMessageIsSentToTheLocksUsers() {
        val screen = message()
        screen.click(R.id.iv_finish)
        // An empty field is stopped on the screen with a toast, and no reply has been queued yet
        // at this point.
        assertEquals("请输入内容", lastToast())
        backend.reply("v4/lock/sendMessage", "\"发送成功\"")
        screen.type(R.id.et_notice, "明天上午检修门锁")
        screen.click(R.id.iv_finish)
        val sent = sent("v4/lock/sendMessage")
        assertEquals(listOf(37, "明天上午检修门锁"), listOf(sent.getInt("lock_id"), sent.getString("content")))
        // The toast repeats the reply's data string, and a successful send closes the screen.
        assertEquals("发送成功", lastToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRefusedMessageKeepsTheScreen() {
        val screen = message()
        refuse("v4/lock/sendMessage", "今日发送次数已用完")
        screen.type(R.id.et_notice, "你好")
        screen.click(R.id.iv_finish)
        awaitRequest("v4/lock/sendMessage")
        assertEquals("今日发送次数已用完", lastToast())
        assertTrue(!screen.isFinishing)
    }
}
