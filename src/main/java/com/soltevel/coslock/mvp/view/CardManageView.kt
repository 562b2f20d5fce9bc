/*
 * Declares the card-management contract. The Presenter pages cards for a manage_id, deletes or
 * syncs a card and reports deletion callbacks. The View shows the list, handles LockInfo lists for
 * deletion or sync, and prompts a remote check.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.CardInfo
import com.soltevel.coslock.bean.json.LockInfo

interface CardManageView {

    interface View : IBaseView {

        fun showCardList(list: BaseList<CardInfo>)

        fun deleteCard(info: List<LockInfo>, card_id: Int)

        @Throws(InterruptedException::class)
        fun syncCard(info: List<LockInfo>)

        fun remoteCheck()
    }


    interface Presenter : IPresenter<View> {

        fun deleteCard(uid: Int, card_id: Int)

        /**
         * Adds an is_lora Int flag to the arguments of deleteCard.
         */
        fun deleteCardInAccessControl(uid: Int, card_id: Int, is_lora: Int)

        fun deleteCallback(
            uid: Int,
            card_id: Int,
            action: String
        )

        fun getCardList(
            uid: Int,
            manage_id: Int,
            page: Int,
            pageSize: Int
        )

        fun syncCard(
            uid: Int,
            card_id: Int
        )
    }
}
