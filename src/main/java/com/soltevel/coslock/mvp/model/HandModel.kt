/*
 * Forwards hand requests to RetrofitManager.service, passing uid and data through unchanged and
 * applying SchedulerUtils.ioToMain() to each resulting Observable. It keeps no state, and callers
 * get the raw String response to parse themselves.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class HandModel {

    fun addHand(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addHand(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun handList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.handList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteHandByBlue(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByBlue(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Hits a separate endpoint from deleteHandByBlue. Nothing here ties the two calls together, so
     * their order is up to the caller.
     */
    fun deleteHandByBlueNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByBlueNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteHandByGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
