/*
 * Supplies a new OpenLockListPresenter each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter

internal class OpenLockListPresenterProvider {
    companion object : () -> OpenLockListPresenter by { OpenLockListPresenter() }
}
