/*
 * Supplies a new SyncPresenter each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.SyncPresenter

private object SyncPresenterFactory : () -> SyncPresenter{
    override fun invoke() = SyncPresenter()
}
