/*
 * Contract for open-lock history. A paged list per lock_id comes back as
 * BaseList<OpenLockHistory>, while getOpenLog and syncOpenLog work by mac_id, the latter with a
 * syncData string. The View's getInfo takes an isContinue Int with a LockInfo list and declares
 * InterruptedException.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.json.LockInfo

interface OpenLockListView {

    interface View : IBaseView {
        fun showOpenLockList(openLockList: BaseList<OpenLockHistory>)
        @Throws(InterruptedException::class)
        fun getInfo(isContinue: Int, list: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {
        fun getOpenLockList(uid: Int, lock_id: Int, page: Int, pageSize: Int)
        fun syncOpenLog(uid: Int, mac_id: String, syncData: String)
        fun getOpenLog(uid: Int, mac_id: String)
    }
}
