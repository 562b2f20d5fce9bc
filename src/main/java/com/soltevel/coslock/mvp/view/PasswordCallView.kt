/*
 * Declares passwordCallback, which reports a password_id on a mac_id with a callback_type string;
 * the View adds nothing to IBaseView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface PasswordCallView {

    interface View : IBaseView
    interface Presenter : IPresenter<View> {
        fun passwordCallback(uid: Int, mac_id: String, password_id: Int, callback_type: String)
    }

}
