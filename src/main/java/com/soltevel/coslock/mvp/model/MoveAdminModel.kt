package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

/**
 * Wraps the calls that search a user, move the admin and move admin locks. Each passes uid and
 * data straight to the service, runs on the io scheduler and hands the reply string back on the
 * main thread.
 */
class MoveAdminModel {

    fun searchUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.searchUser(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun moveAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.moveAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun moveAdminLocks(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.moveAdminLocks(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
