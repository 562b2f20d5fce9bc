package com.soltevel.coslock.jobs.account

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.app.AppTest
import org.greenrobot.eventbus.EventBus
import org.junit.Before

/** This package's tests: each starts with only its own program listening on the event bus. */
abstract class AccountTest : AppTest() {

    /**
     * EventBus's default bus is a static that outlives each test's program: screens of earlier
     * tests (of any package) would still hear this test's events. All but this program's MyApp
     * stop listening, as in a fresh start.
     */
    @Before
    fun forgetOldScreens() {
        val bus = EventBus.getDefault()
        val field = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (field.get(bus) as Map<*, *>).keys.toList().filter { it !== MyApp.instance }.forEach { bus.unregister(it) }
        if (!bus.isRegistered(MyApp.instance)) bus.register(MyApp.instance)
    }
}
