/*
 * Three pass-throughs to the RetrofitManager.service methods of the same names. Each call builds a
 * new Observable, and the class keeps no state between calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class PassengerModel {

    fun getPassengerList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPassengerList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun checkOut(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.checkOut(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun userBreakfast(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.userBreakfast(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
