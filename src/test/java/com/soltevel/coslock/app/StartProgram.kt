package com.soltevel.coslock.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (surefire leaves it out of the tests): the program as Android starts
 * it. The integrity check ends it on any build but the genuine signed one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {
    @Test
    fun start() {
        Runtime.getRuntime().addShutdownHook(Thread {
            System.out.println("== the program ended itself: toast \"${ShadowToast.getTextOfLatestToast()}\", then System.exit(1)")
        })
        Screens.walkFromStart("start")
    }
}
