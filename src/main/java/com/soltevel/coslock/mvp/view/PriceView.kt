/*
 * Pairs countRoomPrice between two time strings with a View that receives the price as a String;
 * lock_id comes before uid here, unlike the other presenters.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface PriceView {

    interface View : IBaseView {
        fun showPrice(price: String)
    }

    interface Presenter : IPresenter<View> {
        fun countRoomPrice(lock_id: Int, uid: Int, startTime: String, endTime: String)
    }
}
