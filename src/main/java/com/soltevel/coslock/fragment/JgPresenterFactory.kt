/*
 * Supplies a new JgPresenter each time it is invoked with no arguments.
 */
package com.soltevel.coslock.fragment

import com.soltevel.coslock.mvp.presenter.JgPresenter

internal object JgPresenterFactory : Function0<JgPresenter> {
    override operator fun invoke() = JgPresenter()
}
