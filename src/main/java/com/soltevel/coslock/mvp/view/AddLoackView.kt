/*
 * Declares the contract for registering a lock. The Presenter can add the lock, add or fetch its
 * admin, and confirm success with a bind_type. The View handles LockInfo lists and shows the
 * admin's phone and manager_id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface AddLoackView {

    interface View : IBaseView {

        @Throws(InterruptedException::class)
        fun dealInfo(info: List<LockInfo>)

        /**
         * phone is nullable, so implementations must handle a missing value.
         */
        fun showAdmin(phone: String?, manager_id: Int)
    }

    interface Presenter : IPresenter<View> {

        fun addLock(uid: Int, mac_id: String, bluetooth: String, note: String,
                    quantity: String, open_id: String, key: String,
                    lockType: Int)

        /**
         * lockType is a String here but an Int in addLock. bigLockType, version, isTest and
         * is_new_openid are Int values.
         */
        fun addAdmin(uid: Int, mac_id: String, bluetooth: String,
                     quantity: String, lockType: String, bigLockType: Int, version: Int, isTest: Int,
        room_category_id: Int, parent_room_category_id: Int, model: String, is_new_openid:Int)

        fun getAdmin(uid: Int, mac_id: String, bluetooth: String)

        fun addSuccess(uid: Int, mac_id: String, bind_type: Int)
    }
}
