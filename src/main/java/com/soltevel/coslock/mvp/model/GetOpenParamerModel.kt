/*
 * Forwards lock-opening calls to RetrofitManager.service with uid and data unchanged, composing
 * each with SchedulerUtils.ioToMain(); the class keeps no state.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GetOpenParamerModel(){

    fun getOpenLock(uid: Int,data : String): Observable<String> {

        return RetrofitManager.service
            .getOpenLock(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * openNotify is a separate request from getOpenLock and openLock. Any order among them is up
     * to the caller, since nothing here links them.
     */
    fun openNotify(uid: Int,data : String): Observable<String> {

        return RetrofitManager.service
            .openNotify(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun openLock(uid: Int,data : String): Observable<String> {

        return RetrofitManager.service
            .openLock(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun openLockFloor(uid: Int,data: String): Observable<String>{
        return RetrofitManager.service
            .openLockFloor(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }
}
