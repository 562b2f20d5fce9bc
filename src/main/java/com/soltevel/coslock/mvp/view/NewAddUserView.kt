/*
 * Contract for adding a lock user. newAddUser sends a time window, per-method power flags, weekday
 * and daily time limits, big_lock_ids and a floor. addSecondaryAdmin takes only mobile, lock_id
 * and note. The View's only callback, showPay, receives a WXPayBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.WXPayBean

interface NewAddUserView {

    interface View : IBaseView {
        fun showPay(bean: WXPayBean)
    }

    interface Presenter : IPresenter<View> {
        /**
         * start_time and end_time are Int, while day_start_time, day_end_time, week_days and
         * big_lock_ids are Strings.
         */
        fun newAddUser(
            uid: Int,
            mobile: String,
            start_time: Int,
            end_time: Int,
            is_face: Int,
            lock_id: Int,
            card_power: Int,
            fingerprint_power: Int,
            power_password: Int,
            type: Int,
            mobile_password_power: Int,
            note: String,
            week_days: String,
            day_start_time: String,
            day_end_time: String,
            big_lock_ids: String,
            floor: String
        )

        /**
         * 设为二级管理
         */
        fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String)
    }
}
