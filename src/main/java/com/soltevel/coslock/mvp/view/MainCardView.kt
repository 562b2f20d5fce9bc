/*
 * Contract for the cards handled by the m1 calls. The Presenter lists them in pages, fetches a
 * card key, adds a card with its number, function, end time, manage_id, check flag and note,
 * deletes by id and notifies by card_num. The View receives a MainCardBean page, the key string,
 * card data as an NfcBean, and delete and notify success calls.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.MainCardBean
import com.soltevel.coslock.bean.NfcBean
import java.io.IOException

interface MainCardView {

    interface View : IBaseView {
        fun showCardList2(list: BaseList<MainCardBean>)
        fun showKey(key: String)
        /**
         * showCardData declares IOException for Java callers.
         */
        @Throws(IOException::class)
        fun showCardData(data: NfcBean)
        fun deleteSuccess()
        fun notifySuccess()
    }

    interface Presenter : IPresenter<View> {
        fun m1List(uid: Int, page: Int, pageSize: Int)
        fun getCardKey(uid: Int)
        fun m1Add(
            uid: Int,
            card_num: String,
            card_function: Int,
            endtime: Int,
            manage_id: Int,
            is_check: Int,
            note: String
        )

        fun m1Delete(uid: Int, id: Int)
        fun m1Notify(uid: Int, card_num: String)
    }

}
