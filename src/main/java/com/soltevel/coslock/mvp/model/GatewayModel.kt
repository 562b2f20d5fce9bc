/*
 * Forwards gateway and lock calls to RetrofitManager.service, passing uid and data through
 * unchanged and composing each result with SchedulerUtils.ioToMain(). The class keeps no state, so
 * methods can be called in any order and each returns its own Observable.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GatewayModel(){
    fun addGateway(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .addGateway(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun gatewayList(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .gatewayList(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun gatewayInfo(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .gatewayInfo(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun updateGateway(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .updateGateway(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * There are no extra parameters, so everything this request needs must travel inside the data
     * string.
     */
    fun nearbyLocks(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .nearbyLocks(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deleteLock(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .deleteLock(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 网关到锁 远程命令
    fun remoteByGateway(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .remoteByGateway(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun remoteByLora(uid: Int, data : String): Observable<String> {
        // Calls the service's remoteByLora2, not a method named remoteByLora. Renaming that
        // service method breaks this path, while remoteByGateway stays on its own endpoint.
        return RetrofitManager.service
            .remoteByLora2(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun loraUpdateLog(uid: Int, data : String): Observable<String> {
        // Like every method here, this adds no mapping or error handling of its own beyond the
        // composed transformer.
        return RetrofitManager.service
            .loraUpdateLog(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun updateQuantity(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .updateQuantity(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }
}
