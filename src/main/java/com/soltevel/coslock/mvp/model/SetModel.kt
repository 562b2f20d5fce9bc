/*
 * Eleven pass-throughs to service methods of the same names. Ten take the usual uid and data pair
 * and forward both untouched, while uploadLockData takes uid, mac_id, lock_id and syncData as
 * separate arguments. Every method returns the service Observable<String> after the ioToMain()
 * transformer and parses nothing here.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SetModel {

    fun lockInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.lockInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Like every uid/data method here, lockSet forwards data as given, so any encoding must
     * already be applied by the caller.
     */
    fun lockSet(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.lockSet(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun passageway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.passageway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setVolume(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setVolume(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setDirection(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setDirection(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun doubleAuth(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.doubleAuth(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun preventOpen(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.preventOpen(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun cardEncryption(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.cardEncryption(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setCallBack(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setCallBack(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setLora(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The four arguments go to service.uploadLockData in the order they arrive. mac_id and
     * syncData are both Strings, so swapping them still compiles but sends each value in the
     * other's place.
     */
    fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String): Observable<String> {
        return RetrofitManager.service.uploadLockData(uid, mac_id, lock_id, syncData).compose(SchedulerUtils.ioToMain())
    }
}
