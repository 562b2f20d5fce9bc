/*
 * Two pass-throughs. getUserInfo sends the same service.getUserInfo request as two other models,
 * and updateUserInfo calls service.updateUserAu under a different public name.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UserInfoModel {

    fun getUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 保存授权人信息 (v4/lock/updateUser)
    fun updateUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateUserAu(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
