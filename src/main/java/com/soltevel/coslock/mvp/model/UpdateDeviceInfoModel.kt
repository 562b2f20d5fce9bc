/*
 * Two pass-throughs, setLockData and setPassWord, each forwarding uid and data unchanged.
 * setPassWord calls service.setPassWord, not the updatePassword request used by SettingInfoModel.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UpdateDeviceInfoModel {

    fun setLockData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setLockData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setPassWord(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setPassWord(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
