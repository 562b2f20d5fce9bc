/*
 * Declares addPass, which sends a card number, fingerprint number, password and type for a uid;
 * its View adds nothing to IBaseView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface PassView {
    interface View : IBaseView
    interface Presenter : IPresenter<View> {
        fun addPass(uid: Int, card_num: String, fingerprint_num: String, password: String, type: Int)
    }
}
