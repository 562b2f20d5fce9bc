/*
 * Declares an update request on the Presenter and an appUpdate callback on the View, which
 * receives an APPBean that may be null.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.APPBean

interface APPView {

    interface View : IBaseView {

        fun appUpdate(bean: APPBean?)

    }

    interface Presenter : IPresenter<View> {

        fun update()

    }

}
