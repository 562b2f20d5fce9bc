/*
 * Forwards three requests to the RetrofitManager.service methods of the same names and passes uid
 * and data through unchanged. Any encoding of data must already be done by the caller.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class OpenLockListModel {

    fun openLockHistory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.openLockHistory(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getOpenLog(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getOpenLog(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncOpenLog(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncOpenLog(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
