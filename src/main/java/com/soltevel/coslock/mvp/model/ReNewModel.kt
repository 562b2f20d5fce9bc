/*
 * Two pass-throughs, getList and getPay. Each forwards uid and data to the service method of the
 * same name and returns its reply String through ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ReNewModel {

    fun getList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getPay(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPay(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
