/*
 * Contract for looking up a user's rooms by mobile number, delivered to the View as a list of
 * UserRoomInfoBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserRoomInfoBean

interface UserView {
    interface View : IBaseView {
        fun showRooms(roomList: List<UserRoomInfoBean>)
    }

    interface Presenter : IPresenter<View> {
        fun getUserRooms(uid: Int, mobile: String)
    }
}
