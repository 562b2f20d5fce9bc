/*
 * Forwards card-adding calls to the API service. Each one passes the uid and a data string
 * unchanged and returns a String Observable composed with SchedulerUtils.ioToMain(). The calls
 * cover step one, two step-two variants, an access-control step two and notifyCard. The class
 * enforces no order between them, so sequencing is up to the caller.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddCardModel {
    fun addCardStepTwo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwo(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun addCardStepTwo2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwo2(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
    fun addCardStepTwoAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwoAccessControl(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun addCardStepOne(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepOne(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun notifyCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.notifyCard(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
}
