package com.soltevel.coslock.jobs.pins

import android.os.Looper
import com.soltevel.coslock.app.Screens
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the screens' delayed steps come due (0.2 s of the main looper's clock at a time) until [done]. */
fun later(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Screens.idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}
