/*
 * Contract for NFC card work. getCheckData, checkData and updateCheckData move a card_num with a
 * syncdata string. sendCard and addPassenger issue a card with a time window, lock and manage ids
 * and an order. isOut queries one card_num, and readCard needs only a uid. The View receives card
 * data to handle or write with its order, a check status Int, an update success call and an order.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.NfcBean
import java.io.IOException

interface NfcView {

    interface View : IBaseView {
        @Throws(IOException::class)
        fun cardType(isOut: String?)
        fun handleData(bean: NfcBean)
        @Throws(IOException::class)
        fun writeData(bean: NfcBean,order: Int)
        fun showCheckDataStatus(status: Int)
        fun updateSuccess()
        fun showOrder(order: Int)
    }

    interface Presenter : IPresenter<View> {
        fun getCheckData(uid: Int)
        fun checkData(uid: Int, card_num: String, syncdata: String)
        fun updateCheckData(uid: Int, card_num: String, syncdata: String)
        fun sendCard(
            uid: Int,
            endtime: Int,
            is_check: Int,
            lock_id: Int,
            mac_id: String,
            manage_id: Int,
            mobile: String,
            starttime: Int,
            card_num: String,
            order: Int
        )

        /**
         * Unlike sendCard, which takes manage_id as an Int, addPassenger takes manageId as a
         * String; both end with the order Int that writeData and showOrder also carry.
         */
        fun addPassenger(
            uid: Int,
            card_num: String,
            endTime: Int,
            isFace: Int,
            is_check: Int,
            lock_id: Int,
            mac_id: String,
            manageId: String,
            manage_uid: Int,
            mobile: String,
            startTime: Int,
            order: Int
        )

        fun isOut(uid: Int, card_num: String)
        fun readCard(uid: Int)
    }
}
