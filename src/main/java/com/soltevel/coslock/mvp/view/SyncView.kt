/*
 * Contract for syncing lock data. It has presenter calls for managers, passwords and cards, admin
 * updates and notifications. Its View callbacks take either a BaseData of LockInfo or no argument.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface SyncView {

    interface View : IBaseView {

        /**
         * sync and update are declared to throw InterruptedException for Java callers.
         */
        @Throws(InterruptedException::class)
        fun sync(updateData: BaseData<LockInfo>)
        @Throws(InterruptedException::class)
        fun update(updateData: BaseData<LockInfo>)

        fun sync()

        fun notifySuccess()
    }

    interface Presenter : IPresenter<View> {

        /**
         * lock_id is a String here but an Int in syncPwdAndCard.
         */
        fun syncManager(uid: Int, lock_id: String)

        /**
         * The isGateWay, isLora and isWifi flags are Int, not Boolean.
         */
        fun syncPwdAndCard(uid: Int, lock_id: Int, isGateWay: Int, isLora: Int, isWifi: Int)

        fun updateAdmin(uid: Int, lock_id: String)

        fun syncNotify(uid: Int, lock_id: String)
    }

}
