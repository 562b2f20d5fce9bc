/*
 * Contract for price templates. The presenter lists templates in pages, loads, saves and deletes
 * one, and attaches one to a lock, and the View has a callback for each result.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.TemplateBean

interface TemplateView {
    interface View : IBaseView {

        fun showList(list: BaseList<TemplateBean>)
        fun showInfo(bean: TemplateBean)
        fun deleteSuccess()
        /**
         * Declared to throw InterruptedException for Java callers.
         */
        @Throws(InterruptedException::class)
        fun addSuccess()
        fun attachSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun templateList(uid: Int, page: Int, pageSize: Int)
        fun templateInfo(uid: Int, template_id: Int)
        /**
         * Carries the same four price values as setLockPrice in SetPriceView, plus a name.
         */
        fun addTemplate(uid: Int, template_id: Int, name: String, usual_price: String, weekend_price: String, date_price: String, deposit: String)
        fun templateDelete(uid: Int, template_id: Int)
        fun attachTemplate(uid: Int, template_id: Int, lock_id: Int)
    }
}
