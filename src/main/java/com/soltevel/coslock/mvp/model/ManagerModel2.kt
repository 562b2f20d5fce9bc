package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

/**
 * Wraps the getManager and getUserInfoByLockId calls. Each forwards uid and data to the service
 * and delivers its reply string on the main thread after running on io.
 */
class ManagerModel2 {

    fun getManager(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getManager(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getUserInfoByLockId(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfoByLockId(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
