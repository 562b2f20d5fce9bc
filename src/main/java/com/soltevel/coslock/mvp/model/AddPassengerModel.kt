/*
 * Sends passenger data for a uid to the service's addPassenger and returns its String Observable
 * composed with SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddPassengerModel {
    fun addPassenger(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPassenger(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
}
