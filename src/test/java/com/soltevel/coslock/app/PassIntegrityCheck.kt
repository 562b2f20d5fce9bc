package com.soltevel.coslock.app

import com.soltevel.coslock.base.BaseActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only: lets tests and tries begin behind the integrity check (signature digest, root and
 * emulator checks) that ends the program on any build but the genuine signed one.
 */
@Implements(BaseActivity::class)
class PassIntegrityCheck : org.robolectric.shadows.ShadowActivity() {
    @Implementation
    fun checkRunOnSys() {
    }
}
