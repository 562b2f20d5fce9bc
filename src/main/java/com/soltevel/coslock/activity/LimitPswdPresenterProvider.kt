/*
 * Supplies a new LimitPswdPresenter each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.LimitPswdPresenter

internal class LimitPswdPresenterProvider {
    companion object : () -> LimitPswdPresenter by { LimitPswdPresenter() }
}
