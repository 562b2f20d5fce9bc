/*
 * Contract for a lock's user list, where getUserList pages through the users of lock_id and
 * removeUser deletes one of them.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface UserListView {

    interface View : IBaseView {
        fun showUserList(list: BaseList<UserInfo>)
    }

    interface Presenter : IPresenter<View> {
        fun getUserList(uid: Int, lock_id: Int, page: Int, pageSize: Int)

        /**
         * Identifies the user by both deleteUid and manage_id.
         */
        fun removeUser(uid: Int, lock_id: Int, deleteUid: Int, manage_id: Int)

    }
}
