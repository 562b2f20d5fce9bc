/*
 * Contract for uploading a photo or a base64 face image and fetching auth info from a face image
 * URL, and the View gets the path, an upload signal and an auth signal.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface UploadPhotoView {

    interface View : IBaseView {
        fun showPhotoPath(path: String)
        fun upSuccess()
        fun authSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun uploadPhoto(uid: Int, imgUr: String)

        fun getAuthInfo(uid: Int, face_img_url: String)

        fun uploadBase64(uid: Int, faceImg: String)

    }

}
