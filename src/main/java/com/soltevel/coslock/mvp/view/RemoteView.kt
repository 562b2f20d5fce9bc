/*
 * Pairs setting and reading a lock's open_time string, and fetching an open result, with View
 * callbacks that receive the time and the result as Strings.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface RemoteView {

    interface View : IBaseView {
        fun showTime(open_time: String)
        fun showResult(result: String)
    }

    interface Presenter : IPresenter<View> {
        fun setTime(uid: Int, lock_id: Int, open_time: String)
        fun getTime(uid: Int, lock_id: Int)
        fun getOpenResult(uid: Int, lock_id: Int)
    }
}
