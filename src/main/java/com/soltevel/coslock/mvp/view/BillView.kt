/*
 * Declares a paged orderList request on the Presenter, taking a page and a pageSize, and a View
 * callback that shows a BillBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.BillBean

interface BillView {

    interface View : IBaseView {

        fun showOrderList(bean: BillBean)

    }

    interface Presenter : IPresenter<View> {

        fun orderList(uid: Int, page: Int, pageSize: Int)

    }
}
