/*
 * Groups the lock setting requests. Each method forwards uid and data to a RetrofitManager.service
 * endpoint and applies SchedulerUtils.ioToMain(), and no state is kept between calls. Several
 * public names differ from the service methods they call, so check the body when tracing a
 * request.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LockSettingModel {

    fun syncTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.reset, not a method named resetLock.
     */
    fun resetLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.reset(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * A separate request from resetLock. Any order between the two is left to the caller.
     */
    fun resetCallback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.resetCallback(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getLockTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getLockTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Maps to service.setUpdate.
     */
    fun update(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setUpdate(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * lora time
     */
    fun syncTimeLora(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncTimeLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Uses a different endpoint from getLockTime, and the caller picks which one applies.
     */
    fun getTimeLora(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getTimeLora(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
