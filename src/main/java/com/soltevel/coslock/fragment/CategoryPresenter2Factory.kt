/*
 * Supplies a new CategoryPresenter2 each time it is invoked with no arguments.
 */
package com.soltevel.coslock.fragment

import com.soltevel.coslock.mvp.presenter.CategoryPresenter2

internal object CategoryPresenter2Factory : Function0<CategoryPresenter2> {
    override operator fun invoke() = CategoryPresenter2()
}
