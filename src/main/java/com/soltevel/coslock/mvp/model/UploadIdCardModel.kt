/*
 * Six calls to RetrofitManager.service: five forward uid and data as given, and uploadIdCard also
 * sends a file as a multipart part. Two public names differ from the service methods they call:
 * getIdCardInfo uses authInfo, and deleteCard uses deleteId.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File

/**
 * 实名认证Model：认证信息、个人信息、身份证识别、保存和删除认证
 */
class UploadIdCardModel {

    fun getIdCardInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.authInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addIdCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addIdCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getMyInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getMyInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addUserIdInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addUserIdInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * 上传证件照，服务器识别后返回证件信息
     */
    fun uploadIdCard(uid: Int, data: String, file: File): Observable<String> {
        // The file is read when OkHttp writes the body, so it must stay on disk until the upload
        // is sent. The part is named file and carries the file's own name.
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return RetrofitManager.service.uploadIdCard(uid, data, part).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteId(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
