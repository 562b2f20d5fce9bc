/*
 * Declares a Presenter that binds a registrationId string to a uid, with a View that adds no
 * members to IBaseView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface JgView {

    interface View : IBaseView

    interface Presenter : IPresenter<View> {
        fun bindJg(uid: Int, registrationId: String)
    }
}
