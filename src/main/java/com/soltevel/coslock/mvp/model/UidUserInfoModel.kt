/*
 * Two pass-throughs. getUserInfo calls service.getUserInfo, the same request that UserInfoModel
 * and UpdateUserModel send, while getUserInfo2 calls the separate service.getUserInfo2.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UidUserInfoModel {

    fun getUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getUserInfo2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfo2(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
