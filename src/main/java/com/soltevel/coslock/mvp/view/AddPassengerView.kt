/*
 * Declares the contract for adding a passenger. The Presenter sends a mobile number, Int start and
 * end times, Int flags and a price String. The View can show a WXPayBean payment or an ok state
 * keyed by is_face.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.WXPayBean

interface AddPassengerView {

    interface Presenter : IPresenter<View> {

        fun addPassenger(uid: Int, manage_uid: Int, user_mobile: String,
                         startTime: Int, endTime: Int, is_face: Int,
                         lock_id: Int, is_check: Int, is_breakfast: Int,
                         price: String)

    }

    interface View : IBaseView {

        fun showPay(bean: WXPayBean)

        fun showOk(is_face: Int)

    }

}
