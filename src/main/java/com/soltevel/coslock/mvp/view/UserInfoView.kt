/*
 * Contract for a user's details under a manage_id, where getUserInfoDetile loads a UserInfo for
 * showUserInfo.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface UserInfoView {
    interface View : IBaseView {
        fun showUserInfo(userInfo: UserInfo)
    }

    interface Presenter : IPresenter<View> {

        fun getUserInfoDetile(uid: Int, manage_id: Int)

        /**
         * start_time and end_time are strings here, unlike the Int times in UpdateUserView.
         */
        fun updateUserInfo(uid: Int, mobile: String, start_time: String, end_time: String, is_face: Int, lock_id: Int, manage_id: Int)

    }


}
