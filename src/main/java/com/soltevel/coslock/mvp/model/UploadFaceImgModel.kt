/*
 * Three plain pass-throughs, plus getOpenLockAndFace, which also uploads a file as a multipart
 * form part alongside uid and data.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File

class UploadFaceImgModel {

    fun uploadUserImg(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.uploadUserImg(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun faceContrast(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.faceContrast(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun faceContrast2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.faceContrast2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getOpenLockAndFace(uid: Int, data: String, file: File): Observable<String> {
        // OkHttp reads the file when the request body is written, not here, so the file must still
        // exist and be readable until the request is sent.
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // The part is named file and carries the file's own name as its filename.
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return RetrofitManager.service.getOpenLockAndFace(uid, data, part).compose(SchedulerUtils.ioToMain())
    }
}
