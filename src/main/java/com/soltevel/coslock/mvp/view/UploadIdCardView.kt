/*
 * Contract for ID card data. The presenter reads card info and the user's own info, adds a card
 * from image bytes or from an image string, uploads an avatar and deletes the card, and the View
 * has one callback for each result type.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.IdCardInfo
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.UserInfo1

interface UploadIdCardView {
    interface View : IBaseView {
        /**
         * Receives UserInfo1, while showMyInfo receives UserInfo.
         */
        fun showIdCardInfo(userInfo: UserInfo1)
        fun showMyInfo(myInfo: UserInfo)
        fun uploadSuccess(idcardInfo: IdCardInfo)
        fun deleteSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun getIdCardInfo(uid: Int)
        /**
         * Takes the card image as a ByteArray, while addUserIdInfo takes it as a String.
         */
        fun addIdCard(uid: Int, phoneNumber: String, idCardImg: ByteArray, name: String, sex: String, nation: String, birthday: String, address: String, idNo: String)
        fun getMyInfo(uid: Int)
        fun addUserIdInfo(uid: Int, name: String, sex: String, nation: String, birthday: String, address: String, idNo: String, idCardImg: String)
        fun uploadAvatar(uid: Int, file: String)
        fun deleteCard(uid: Int)
    }
}
