/*
 * Declares an isCheckIn request by uid and mobile, with a View callback isIn that receives a
 * String result.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface CheckView {

    interface Presenter : IPresenter<View> {

        fun isCheckIn(uid: Int, mobile: String)

    }


    interface View : IBaseView {

        fun isIn(i: String)
    }
}
