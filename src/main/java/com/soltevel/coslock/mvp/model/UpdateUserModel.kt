/*
 * Three pass-throughs: getUserInfo, which is the same request sent by UserInfoModel and
 * UidUserInfoModel, plus updateUser and addSecondaryAdmin. updateUser calls service.updateUser, a
 * different method from the updateUserAu used by UserInfoModel.updateUserInfo.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UpdateUserModel {

    fun getUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateUser(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addSecondaryAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSecondaryAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
