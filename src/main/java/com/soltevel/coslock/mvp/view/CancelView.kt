/*
 * Declares two Presenter calls, cancel and changeUser, each taking uid, mobile and code, and a
 * View told of cancelSuccess.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface CancelView {

    interface View : IBaseView {

        fun cancelSuccess()

    }

    interface Presenter : IPresenter<View> {

        fun cancel(uid: Int, mobile: String, code: String)

        fun changeUser(uid: Int, mobile: String, code: String)
    }

}
