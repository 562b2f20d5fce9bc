/*
 * Supplies a new GetOpenParamerPresenter each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.GetOpenParamerPresenter

private object GetOpenParamerPresenterFactory : () -> GetOpenParamerPresenter{
    override fun invoke() = GetOpenParamerPresenter()
}
