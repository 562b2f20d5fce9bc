/*
 * A getter and setter pair, getInfo and setInfo, that forward uid and data to the service methods
 * of the same names. Nothing is cached between the two calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class StoreInformationModel {

    fun getInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
