/*
 * Wraps the gateway requests. Every public method forwards uid and data to a service method with a
 * different name, using lora where the public name says gateway or lock (addGateway to addLora,
 * deleteLock to deleteLora, and so on), then applies SchedulerUtils.ioToMain(). No state is
 * shared, and responses come back as raw Strings.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LoraModel {

    fun addGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun gatewayList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.loraList(uid, data).compose(SchedulerUtils.ioToMain())
    }


    fun gatewayInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.loraInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.nearbyLoraLocks.
     */
    fun nearbyLocks(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.nearbyLoraLocks(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.deleteLora, so keep this mapping in mind when tracing lock removal.
     */
    fun deleteLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteLora(uid, data).compose(SchedulerUtils.ioToMain())
    }


    fun remoteByGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.remoteByLora(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
