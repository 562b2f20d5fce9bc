/*
 * Contract for fetching a QR string by uid and passing it to the View's showQr.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface WxBindView {
    interface View : IBaseView {
        fun showQr(qr: String)
    }

    interface Presenter : IPresenter<View> {
        fun getQr(uid: Int)
    }
}
