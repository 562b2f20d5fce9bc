/*
 * Declares a paged getBreakfastList request and a View callback that receives a BaseList of
 * BreakfastInfo items.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.BreakfastInfo

interface BreakfastListView {

    interface Presenter : IPresenter<View> {

        fun getBreakfastList(uid: Int, page: Int, pageSize: Int)
    }

    interface View : IBaseView {

        fun showBreakfast(list: BaseList<BreakfastInfo>)
    }
}
