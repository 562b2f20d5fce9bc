/*
 * Offers two ways to abandon a lock through the API service, either with a data string or with a
 * numeric lock_id. Each returns a String Observable composed with SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AbandonLockModel {
    fun abandonLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.abandonLock(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun abandonLock2(uid: Int, lock_id: Int): Observable<String> {
        return RetrofitManager.service.abandonLock2(uid, lock_id)
            .compose(SchedulerUtils.ioToMain())
    }

}
