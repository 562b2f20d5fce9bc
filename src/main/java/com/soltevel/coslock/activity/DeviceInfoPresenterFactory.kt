/*
 * Supplies a new DeviceInfoPresenter each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter

private object DeviceInfoPresenterFactory : () -> DeviceInfoPresenter{
    override fun invoke() = DeviceInfoPresenter()
}
