/*
 * Supplies a new DeviceInfoPresenter each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter

internal class DeviceInfoPresenterProvider {
    companion object : () -> DeviceInfoPresenter by { DeviceInfoPresenter() }
}
