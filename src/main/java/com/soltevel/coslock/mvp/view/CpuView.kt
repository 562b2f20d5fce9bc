/*
 * Declares the CPU card contract. The Presenter requests a code, asks for data for a macIds
 * string, pages the card list, and adds or deletes a card. The View shows the code with its time,
 * a list of lock AES key strings, and the card list.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.CpuCardBean

interface CpuView {

    interface Presenter : IPresenter<View> {

        fun getCode(uid: Int, time: String, is_check: Int)

        /**
         * macIds is a single String, not a list.
         */
        fun getCpuData(uid: Int, macIds: String)

        fun getCardList(uid: Int, page: Int, pageSize: Int)

        /**
         * lockNum is an Int, while time and is_check match the types used in getCode.
         */
        fun addCpuCard(uid: Int, card_num: String,
                       lockNum: Int, time: String,
                       is_check: Int, nickname: String)

        fun deleteCard(uid: Int, id: Int)

    }


    interface View : IBaseView {

        fun showCode(code: Int, time: String)

        fun showLockAesKeys(keys: List<String>)

        fun showCardList(list: BaseList<CpuCardBean>)
    }
}
