/*
 * Wraps the m1 card requests of RetrofitManager.service. Each method forwards uid and data
 * unchanged and applies SchedulerUtils.ioToMain(), returning the String response.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MainCardModel {

    fun m1Add(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1Add(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getCardKey(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCardKey(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * A separate endpoint from m1Add. This class does not order the two, so any required sequence
     * is left to the caller.
     */
    fun m1Notify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1Notify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun m1List(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1List(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun m1Delete(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1Delete(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
