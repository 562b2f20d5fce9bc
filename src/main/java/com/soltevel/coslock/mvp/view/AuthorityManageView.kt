/*
 * Declares a Presenter that removes a manager or updates a user's time window and per-credential
 * power flags on a lock. Its View adds no callbacks.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface AuthorityManageView {
    interface Presenter : IPresenter<View> {

        /**
         * manage_id is a String here but an Int in updateUser.
         */
        fun deleteManager(uid: Int, manage_id: String, lock_id: Int)

        fun updateUser(
            uid: Int, start_time: Int,
            end_time: Int, is_face: Int,
            lock_id: Int, card_power: Int,
            fingerprint_power: Int, power_password: Int,
            manage_id: Int
        )
    }

    interface View : IBaseView {

    }
}
