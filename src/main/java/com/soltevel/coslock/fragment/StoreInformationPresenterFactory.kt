/*
 * Supplies a new StoreInformationPresenter each time it is invoked with no arguments.
 */
package com.soltevel.coslock.fragment

import com.soltevel.coslock.mvp.presenter.StoreInformationPresenter

internal object StoreInformationPresenterFactory : Function0<StoreInformationPresenter> {
    override operator fun invoke() = StoreInformationPresenter()
}
