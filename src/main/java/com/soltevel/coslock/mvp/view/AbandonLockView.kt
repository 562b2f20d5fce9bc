/*
 * Declares a View that is told when abandoning succeeds, and a Presenter with two ways to abandon
 * a lock.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface AbandonLockView {

    interface View : IBaseView {

        fun abandonSuccess()

    }

    interface Presenter : IPresenter<View> {

        fun abandonLock(uid: Int, mac_id: String, adminPassWord: String)

        /**
         * Identifies the lock by lock_id instead of mac_id, and takes no admin password.
         */
        fun abandonLock2(uid: Int, lock_id: Int)
    }

}
