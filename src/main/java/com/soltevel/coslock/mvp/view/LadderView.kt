/*
 * Contract for the ladder entries of a lock. The Presenter loads the list by lock_id, sets text or
 * a status on one entry and issues a ladder card with an end time, check flag, mobile, card number
 * and floor. The View shows a LadderBean list, writes an NfcBean and confirms a set. An Int
 * position is passed to setLadder and updateLadder and is also the parameter of showSetSuccess.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.NfcBean
import java.io.IOException

interface LadderView {

    interface View : IBaseView {
        fun showLadderList(list: List<LadderBean>)
        /**
         * writeData declares IOException, so Java implementations may throw it and Java callers
         * must catch it.
         */
        @Throws(IOException::class)
        fun writeData(bean: NfcBean)
        fun showSetSuccess(position: Int)
    }

    interface Presenter : IPresenter<View> {
        fun getLadderList(uid: Int, lock_id: Int)
        fun setLadder(uid: Int, id: Int, text: String, position: Int)
        fun updateLadder(uid: Int, id: Int, status: String, position: Int)
        fun sendLadderCard(
            uid: Int,
            lock_id: Int,
            end_time: Int,
            is_check: Int,
            mobile: String,
            card_num: String,
            floor: String
        )
    }
}
