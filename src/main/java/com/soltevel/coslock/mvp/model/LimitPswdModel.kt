/*
 * Wraps the password endpoints of RetrofitManager.service. Every method forwards uid and data
 * unchanged, applies SchedulerUtils.ioToMain() and returns the String response.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LimitPswdModel {

    fun getLimitePswd(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getLimitePswd(uid, data)
                .compose(SchedulerUtils.ioToMain())
    }

    fun getPasswordHistory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPasswordHistory(uid, data)
                .compose(SchedulerUtils.ioToMain())
    }


    /**
     * The public name differs from the service method it calls, deleteLimitPassword, so search for
     * that name when tracing the request.
     */
    fun deletePassword(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteLimitPassword(uid, data)
                .compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls deleteLimitPasswordCallback. This class does not sequence it after deletePassword, so
     * the caller decides when to send it.
     */
    fun deleteCallback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteLimitPasswordCallback(uid, data)
                .compose(SchedulerUtils.ioToMain())
    }
}
