package com.soltevel.coslock.utils

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One shared pool for background work such as the TCP client's connect, read loop and writes.
 * A task that blocks (the read loop does until its socket closes) holds its own thread, so the
 * pool makes a new thread whenever none is idle, and idle threads end after 60 seconds.
 */
class ThreadPoolManager private constructor() {

    private val executor = ThreadPoolExecutor(
        0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue()
    )

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    companion object {
        private val manager: ThreadPoolManager by lazy { ThreadPoolManager() }

        fun getInstance(): ThreadPoolManager {
            return manager
        }
    }
}
