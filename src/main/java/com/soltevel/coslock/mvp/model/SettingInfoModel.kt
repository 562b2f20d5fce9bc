/*
 * Seven pass-throughs to service methods of the same names, all taking uid and data. The three
 * updateLockInfo_ methods are separate requests, and so are reset and callbackReset. The model
 * neither orders nor links these calls, so any sequence the server expects is up to the caller.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SettingInfoModel {

    fun updateLockInfo_Image(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLockInfo_Image(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateLockInfo_Note(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLockInfo_Note(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateLockInfo_Quantity(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLockInfo_Quantity(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updatePassword(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updatePassword(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * getServerTime is a plain request like the others; any time value comes back inside the reply
     * String and is not parsed here.
     */
    fun getServerTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getServerTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun reset(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.reset(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun callbackReset(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.callbackReset(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
