/*
 * Two pass-throughs, deleteHistory and setCoercionStatus, that forward uid and data unchanged to
 * the service calls of the same names. Both return the reply String after ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class RecordModel {

    fun deleteHistory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHistory(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setCoercionStatus(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setCoercionStatus(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
