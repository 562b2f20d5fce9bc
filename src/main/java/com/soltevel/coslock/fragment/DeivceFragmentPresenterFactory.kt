/*
 * Supplies a new DeviceListPresenter each time it is invoked with no arguments.
 */
package com.soltevel.coslock.fragment

import com.soltevel.coslock.mvp.presenter.DeviceListPresenter

internal object DeviceListPresenterFactory : Function0<DeviceListPresenter> {
    override operator fun invoke() = DeviceListPresenter()
}
