package com.soltevel.coslock.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's try command (surefire leaves it out of the tests): starts the program the same
 * way, behind the integrity check.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PassIntegrityCheck::class])
class TryProgram {
    @Test
    fun start() {
        Screens.walkFromStart("try")
    }
}
