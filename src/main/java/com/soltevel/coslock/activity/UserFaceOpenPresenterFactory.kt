/*
 * Supplies a new UserFaceOpenPresenter each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.UserFaceOpenPresenter

private object UserFaceOpenPresenterFactory : () -> UserFaceOpenPresenter {
    override fun invoke() = UserFaceOpenPresenter()
}
