/*
 * Supplies a new SyncPresenter each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.SyncPresenter

internal class SyncPresenterProvider {
    companion object : () -> SyncPresenter by { SyncPresenter() }
}
