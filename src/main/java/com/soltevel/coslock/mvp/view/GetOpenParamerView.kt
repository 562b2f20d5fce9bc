/*
 * Declares the lock-opening contract. The Presenter requests an open by mac_id and manage_id,
 * optionally for a floor, and asks for open parameters from a data string. It then reports the
 * open result with a historyId and quantity. The View receives a LockInfo list with an id, the
 * parameters, the result and floor success.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface GetOpenParamerView {
    interface View : IBaseView {

        @Throws(InterruptedException::class)
        fun lockOpen(list: List<LockInfo>, id: Int)

        fun showParamer(parame: String)

        fun showOpenResult(result: Int)

        fun openLockFloorSuccess()
    }

    interface Presenter : IPresenter<View> {

        fun openLock(uid: Int, mac_id: String, manage_id: Int,
                     has_manage: Int, version: String)

        /**
         * Same arguments as openLock plus a floor String.
         */
        fun openLockFloor(uid: Int, mac_id: String, manage_id: Int,
                          has_manage: Int, version: String, floor: String)

        fun getOpenParamer(uid: Int, data: String)

        /**
         * result is an Int, the same type the View's showOpenResult receives.
         */
        fun openNotify(uid: Int, mac_id: String, historyId: Int,
                       result: Int, quantity: String)
    }
}
