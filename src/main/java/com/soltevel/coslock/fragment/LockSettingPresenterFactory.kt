/*
 * Supplies a new LockSettingPresenter each time it is invoked with no arguments.
 */
package com.soltevel.coslock.fragment

import com.soltevel.coslock.mvp.presenter.LockSettingPresenter

internal object LockSettingPresenterFactory : Function0<LockSettingPresenter> {
    override operator fun invoke() = LockSettingPresenter()
}
