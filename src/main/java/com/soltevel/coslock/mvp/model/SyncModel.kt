/*
 * Four pass-throughs, updateAdmin, syncManager, syncNotify and syncPwdAndCard, each calling the
 * service method of the same name with uid and data as given. The model neither orders nor batches
 * them, and each call yields its own independent Observable<String>.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SyncModel {

    fun updateAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncManager(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncManager(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncPwdAndCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncPwdAndCard(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
