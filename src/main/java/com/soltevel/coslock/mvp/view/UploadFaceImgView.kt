/*
 * Contract for uploading a face image and comparing it by mobile, or against ID card details in
 * faceContrast2, and the View adds no callbacks.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface UploadFaceImgView {

    interface View : IBaseView

    interface Presenter : IPresenter<View> {
        fun uploadUserImg(uid: Int, bestImage: String)

        fun faceContrast(uid: Int, phoneNumber: String, faceImg: String)

        /**
         * Apart from uid, all nine arguments are strings.
         */
        fun faceContrast2(uid: Int, faceImg: String, idCardImg: String, mobile: String, userName: String, nation: String, idNo: String, sex: String, birthday: String, address: String)
    }

}
