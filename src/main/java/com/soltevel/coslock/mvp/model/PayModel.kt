/*
 * Three pass-throughs, buyMember, recharge and experience, to the service methods of the same
 * names. The model adds no checks, so whatever data holds reaches the service exactly as the
 * caller built it.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class PayModel {

    fun buyMember(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.buyMember(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun recharge(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.recharge(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun experience(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.experience(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
