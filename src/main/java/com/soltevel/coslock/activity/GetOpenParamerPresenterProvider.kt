/*
 * Supplies a new GetOpenParamerPresenter each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.GetOpenParamerPresenter

internal class GetOpenParamerPresenterProvider {
    companion object : () -> GetOpenParamerPresenter by { GetOpenParamerPresenter() }
}
