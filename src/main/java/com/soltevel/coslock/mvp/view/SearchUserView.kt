/*
 * Pairs a paged search of a lock's users, filtered by an is_admin Int, with a View that receives a
 * BaseList<UserBean>. deleteManager takes manage_id as a String with a lock_id and has no View
 * callback of its own.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserBean

interface SearchUserView {

    interface View : IBaseView {
        fun showUserList(list: BaseList<UserBean>)
    }

    interface Presenter : IPresenter<View> {
        /**
         * 获取门锁用户列表
         */
        fun searchUserData(uid: Int, lock_id: Int, is_admin: Int, page: Int, pageSize: Int)

        /**
         * 删除管理员
         */
        fun deleteManager(uid: Int, manage_id: String, lock_id: Int)
    }
}
