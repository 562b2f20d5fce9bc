/*
 * Contract for the guests of one lock. The Presenter lists them by mac_id and an Int time window
 * as UserInfo items, checks out by mac_id and manage_id in the same window, and marks breakfast
 * used for u_uid at a lock_id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface PassengerView {

    interface View : IBaseView {
        fun showUser(list: List<UserInfo>)
    }

    interface Presenter : IPresenter<View> {
        fun getPassengerList(uid: Int, mac_id: String, startTime: Int, endTime: Int)
        fun checkOut(uid: Int, mac_id: String, manage_id: String, startTime: Int, endTime: Int)
        fun useBreakfast(uid: Int, u_uid: Int, lock_id: Int)
    }
}
