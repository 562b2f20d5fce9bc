/*
 * Forwards lock-adding calls to the API service. addLock, addAdmin and addSuccess pass the uid
 * plus a data string, while getAdmin passes the uid with separate mac_id and bluetooth strings.
 * Each method returns a String Observable composed with SchedulerUtils.ioToMain(), leaving
 * subscription and ordering to the caller.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddLoackModel {
    fun addLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addLock(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun addAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addAdmin(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun addSuccess(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSuccess(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun getAdmin(uid: Int, mac_id: String, bluetooth: String): Observable<String> {
        return RetrofitManager.service.getAdmin(uid, mac_id, bluetooth)
            .compose(SchedulerUtils.ioToMain())
    }
}
