/*
 * Defines the contract for a lock's prices: getLockPrice fetches prices that the view receives as
 * a LockPriceBean through showPrice, and setLockPrice sends the prices back.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.LockPriceBean

interface SetPriceView {

    interface View : IBaseView {
        fun showPrice(info: LockPriceBean)
    }

    interface Presenter : IPresenter<View> {
        fun getLockPrice(uid: Int, lock_id: Int)
        /**
         * The four price values are strings, not numbers.
         */
        fun setLockPrice(uid: Int, lock_id: Int, usualPrice: String, weekendPrice: String, datePrice: String, deposit: String)
    }

}
