/*
 * Declares the card-encryption contract. The Presenter sends card numbers for decode or
 * encryption, each with a Syntony variant that takes no mobile. It also asks for the encrypted
 * card number and reads a card. The View encrypts or clears all sections from an EncryptBean,
 * handles an NfcBean and shows an Int number.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import java.io.IOException

interface EncryptView {

    interface Presenter : IPresenter<View> {

        fun sendCardDecode(
            uid: Int, card_num: String,
            mobile: String
        )

        fun sendCardDecodeSyntony(uid: Int, card_num: String)

        fun sendCardEncryption(
            uid: Int, card_num: String,
            mobile: String
        )

        fun getEncryptCardNum(uid: Int)

        fun sendCardEncryptionSyntony(uid: Int, card_num: String)

        fun readCard(uid: Int)

    }


    interface View : IBaseView {

        @Throws(IOException::class)
        fun encrypt(bean: EncryptBean)

        @Throws(IOException::class)
        fun clearAllSection(bean: EncryptBean)

        fun handleData(bean: NfcBean)

        fun showCardNum(num: Int)

    }
}
