/*
 * Contract for reading a card back: decode and decode-confirm calls by uid and card_num, room info
 * for a card_num, and room checkout by mac_id and manage_id. The View writes an NfcBean, shows
 * user info and confirms a deletion.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.UserInfo
import java.io.IOException

interface ReadCardView {

    interface View : IBaseView {
        @Throws(IOException::class)
        fun write(bean: NfcBean)
        /**
         * The list is nullable, so implementations must handle null as well as an empty list.
         */
        fun showInfo(list: List<UserInfo>?)
        fun showDeleteSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun quitCardDecode(uid: Int)
        fun quitCardDecodeSyntony(uid: Int, card_num: String)
        fun getRoomInfo(uid: Int, card_num: String)
        fun roomCheckOut(uid: Int, mac_id: String, manage_id: String)
    }
}
