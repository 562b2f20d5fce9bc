/*
 * Declares a paged getUserList request on the Presenter and a View callback that shows ContactBean
 * entries in a BaseList.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.ContactBean

interface ContactView {

    interface View : IBaseView {

        fun showList(list: BaseList<ContactBean>)

    }

    interface Presenter : IPresenter<View> {

        fun getUserList(uid: Int, page: Int, pageSize: Int)

    }
}
