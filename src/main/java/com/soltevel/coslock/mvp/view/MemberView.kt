/*
 * Pairs a hotelInfo request for a uid with View callbacks for a not-member message string and an
 * Int member level.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface MemberView {

    interface View : IBaseView {
        fun showNotMember(msg: String)
        fun memberLevel(level: Int)
    }

    interface Presenter : IPresenter<View> {
        fun hotelInfo(uid: Int)
    }
}
