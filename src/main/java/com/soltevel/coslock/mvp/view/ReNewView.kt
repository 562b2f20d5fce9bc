/*
 * Contract for renewals. getList takes lock and manage ids as Ints and returns ReNewBean items.
 * getPay takes them as Strings, with a renew_id and a num, and returns a PayBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.PayBean
import com.soltevel.coslock.bean.ReNewBean

interface ReNewView {

    interface View : IBaseView {
        fun showList(list: List<ReNewBean>)
        fun showPay(bean: PayBean)
    }

    interface Presenter : IPresenter<View> {
        fun getList(uid: Int, lock_id: Int, manage_id: Int)
        fun getPay(uid: Int, lock_id: String, manage_id: String, renew_id: String, num: Int)
    }
}
