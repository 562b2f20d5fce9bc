package com.soltevel.coslock.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Runs onTimeout on the main thread when it has not been fed for the timeout after start or the
 * last feed. start (re)starts the countdown, feed restarts a running one, stop cancels it. It can be
 * started again after it fired or was stopped.
 */
class AdvancedWatchDog(timeout: Long, unit: TimeUnit, private val onTimeout: Runnable) {

    private val timeoutMillis = unit.toMillis(timeout)
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val bite = Runnable {
        running = false
        onTimeout.run()
    }

    fun start() {
        running = true
        handler.removeCallbacks(bite)
        handler.postDelayed(bite, timeoutMillis)
    }

    fun feed() {
        if (running) {
            handler.removeCallbacks(bite)
            handler.postDelayed(bite, timeoutMillis)
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(bite)
    }
}
