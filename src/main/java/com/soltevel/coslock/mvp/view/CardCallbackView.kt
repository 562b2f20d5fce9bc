/*
 * Declares a Presenter that reports an action string for a card_id. Its View adds no callbacks.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface CardCallbackView {
    interface View : IBaseView {
    }

    interface Presenter : IPresenter<View> {

        fun cardNotify(uid: Int, card_id: Int, action: String)


    }
}
