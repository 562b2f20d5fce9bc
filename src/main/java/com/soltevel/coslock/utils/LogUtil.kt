package com.soltevel.coslock.utils

import android.util.Log

/**
 * Log output of the app over android.util.Log. A null message is logged as "null", and messages
 * longer than one log line (the replies of the server often are) are split into several lines.
 */
object LogUtil {

    private const val MAX_LENGTH = 3000

    @JvmStatic
    fun i(tag: String, msg: String?) {
        chunks(msg).forEach { Log.i(tag, it) }
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        chunks(msg).forEach { Log.d(tag, it) }
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        chunks(msg).forEach { Log.e(tag, it) }
    }

    private fun chunks(msg: String?): List<String> {
        val text = msg ?: "null"
        if (text.length <= MAX_LENGTH) {
            return listOf(text)
        }
        return text.chunked(MAX_LENGTH)
    }
}
