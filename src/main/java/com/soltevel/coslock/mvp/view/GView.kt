/*
 * Declares a getPassList request by manage_id and an Int type, and a View callback that shows a
 * List of GBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.GBean

interface GView {

    interface View : IBaseView {

        fun showPass(list: List<GBean>)
    }

    interface Presenter : IPresenter<View> {

        fun getPassList(uid: Int, manage_id: Int, type: Int)
    }

}
