/*
 * Declares a paged checkHistory request on the Presenter and a View callback that shows
 * OpenLockHistory entries wrapped in a BaseList.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.OpenLockHistory

interface CHView {

    interface View : IBaseView {

        fun showHistory(list: BaseList<OpenLockHistory>)

    }

    interface Presenter : IPresenter<View> {

        fun checkHistory(uid: Int, page: Int, pageSize: Int)

    }
}
