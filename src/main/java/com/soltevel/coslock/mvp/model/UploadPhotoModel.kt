/*
 * Three pass-throughs: uploadPhoto, getAuthInfo and uploadBase64. Unlike UploadFileModel, these
 * send only uid and the data String, so no multipart part is built here.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UploadPhotoModel {

    fun uploadPhoto(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.uploadPhoto(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getAuthInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getAuthInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun uploadBase64(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.uploadBase64(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
