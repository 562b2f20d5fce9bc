/*
 * Declares a Presenter that adds a user by mobile and lock_id. Its start_time and end_time are
 * Strings, unlike the Int times in AddPinView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface AddUserView {

    interface View : IBaseView {

    }


    interface Presenter : IPresenter<View> {

        fun addUser(
            uid: Int, mobile: String,
            start_time: String, end_time: String,
            is_face: Int, lock_id: Int
        )

    }
}
