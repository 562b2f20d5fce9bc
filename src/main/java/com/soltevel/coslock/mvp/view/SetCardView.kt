/*
 * Pairs an IBaseView with a presenter that sends a note for one card, and the view declares no
 * callbacks of its own.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface SetCardView {

    interface View : IBaseView

    interface Presenter : IPresenter<View> {
        fun setCardNote(uid: Int, card_id: Int, note: String)
    }

}
