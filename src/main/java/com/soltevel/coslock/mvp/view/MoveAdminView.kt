/*
 * Contract for moving lock admin rights. searchUser finds users by mobile or searchUid in pages
 * and returns LockUserBean items. moveAdmin takes a target mobile, adminPassWord and one mac_id,
 * and moveAdminLocks adds an is_all Int flag.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.LockUserBean

interface MoveAdminView {

    interface View : IBaseView {
        fun showSearchResult(list: List<LockUserBean>)
    }

    interface Presenter : IPresenter<View> {

        fun searchUser(uid: Int, mobile: String, searchUid: String, page: Int, pageSize: Int)

        fun moveAdmin(uid: Int, mobile: String, adminPassWord: String, mac_id: String)

        fun moveAdminLocks(
            uid: Int,
            mobile: String,
            adminPassWord: String,
            is_all: Int,
            mac_id: String
        )
    }

}
