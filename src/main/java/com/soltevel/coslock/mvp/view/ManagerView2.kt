/*
 * Pairs two lookups, a manager by checkUid and user info by lock_id, with View callbacks that
 * receive a mobile string and a ParentStatus.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.ParentStatus

interface ManagerView2 {

    interface View : IBaseView {
        fun showManager(mobile: String)
        fun showStatue(status: ParentStatus)
    }

    interface Presenter : IPresenter<View> {
        fun getManager(uid: Int, checkUid: Int)
        fun getUserInfoByLockId(uid: Int, lock_id: Int)
    }

}
