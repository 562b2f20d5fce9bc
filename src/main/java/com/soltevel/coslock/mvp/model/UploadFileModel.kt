/*
 * Uploads one file along with uid and data. The file becomes a multipart part named file that
 * keeps its own file name, and OkHttp reads its contents only when the request is written.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File

class UploadFileModel {

    fun uploadFile(uid: Int, data: String, file: File): Observable<String> {
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return RetrofitManager.service.uploadFile(uid, data, part).compose(SchedulerUtils.ioToMain())
    }
}
