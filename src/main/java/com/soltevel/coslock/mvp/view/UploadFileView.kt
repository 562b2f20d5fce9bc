/*
 * Contract for uploading a file to a directory, where the order value given to upload appears
 * again as a parameter of doWhitImageUrl.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import java.io.File

interface UploadFileView {

    interface View : IBaseView {
        fun doWhitImageUrl(path: String, order: Int)
    }

    interface Presenter : IPresenter<View> {
        /*
           * 文件上传
          */
        fun upload(uid: Int, dir: String, file: File, order: Int)
    }

}
