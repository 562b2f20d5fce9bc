/*
 * Pairs a check-info request by uid and manage_id with a View callback that receives one
 * HotelCheckBean; the Presenter is typed on this View through IPresenter.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.HotelCheckBean

interface HotelView {

    interface View : IBaseView {
        fun showInfo(info: HotelCheckBean)
    }

    interface Presenter : IPresenter<View> {
        fun getCheckInfo(uid: Int, manage_id: Int)
    }
}
