/*
 * Supplies a new OpenLockListPresenter each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter

private object OpenLockListPresenterFactory : () -> OpenLockListPresenter{
    override fun invoke() = OpenLockListPresenter()
}
