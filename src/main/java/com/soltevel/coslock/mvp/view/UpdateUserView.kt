/*
 * Contract for editing a managed user. getUserInfo loads a UserBean by manage_id, updateUserInfo
 * saves access rules, and addSecondaryAdmin adds an admin by mobile. showPay delivers a WXPayBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.WXPayBean

interface UpdateUserView {

    interface View : IBaseView {
        fun showUserInfo(info: UserBean)
        fun showPay(bean: WXPayBean)
    }

    interface Presenter : IPresenter<View> {
        fun getUserInfo(uid: Int, manage_id: Int)

        /**
         * start_time and end_time are Int, while day_start_time, day_end_time, week_days and
         * big_lock_ids are strings.
         */
        fun updateUserInfo(uid: Int, manage_id: Int, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int, fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String, week_days: String, day_start_time: String, day_end_time: String, big_lock_ids: String, floor: String)

        fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String)
    }

}
