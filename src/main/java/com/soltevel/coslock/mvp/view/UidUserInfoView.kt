/*
 * Contract for loading a user's info: getUserInfo and getUserInfo2 both take only uid, and the
 * View receives a UserInfo.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface UidUserInfoView {

    interface View : IBaseView {
        fun showUserInfo(userInfo: UserInfo)
    }

    interface Presenter : IPresenter<View> {
        fun getUserInfo(uid: Int)

        fun getUserInfo2(uid: Int)
    }

}
