/*
 * Declares the contract for adding a card in steps. The Presenter offers a first step, several
 * second-step variants and a deletion callback. The View receives LockInfo lists to act on.
 * Through IPresenter<View>, each Presenter is typed against the View nested beside it.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface AddCardView {

    interface Presenter : IPresenter<View> {

        fun addCardStepOne(
            uid: Int, mac_id: String, manage_id: Int,
            start_time: Int, end_time: Int
        )

        /**
         * Takes end_time before start_time, the reverse of addCardStepOne, so positional callers
         * must keep this order.
         */
        fun addCardStepTwo(
            uid: Int, mac_id: String, card_num: String,
            manage_id: Int, type: Int,
            end_time: Int, start_time: Int
        )

        /**
         * Same arguments as addCardStepTwo plus a trailing isGateWay flag passed as an Int.
         */
        fun addCardStepTwo2(
            uid: Int, mac_id: String, card_num: String,
            manage_id: Int, type: Int,
            end_time: Int, start_time: Int, isGateWay: Int
        )

        /**
         * Same arguments as addCardStepTwo plus an is_lora Int flag.
         */
        fun addCardStepTwoAccessControl(
            uid: Int, mac_id: String, card_num: String,
            manage_id: Int, type: Int,
            end_time: Int, start_time: Int, is_lora: Int
        )

        fun deleteCallback(
            uid: Int,
            card_id: Int,
            action: String
        )

    }

    interface View : IBaseView {

        @Throws(InterruptedException::class)
        fun addOne(list: List<LockInfo>)

        @Throws(InterruptedException::class)
        fun addTwo(list: List<LockInfo>, card_id: Int)

        fun addTwoInAccessControlSuccess()
    }
}
