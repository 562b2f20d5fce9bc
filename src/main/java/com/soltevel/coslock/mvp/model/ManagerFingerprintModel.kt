/*
 * Wraps the fingerprint list, delete and callback calls. Each passes uid and data unchanged to the
 * service and delivers the reply string on the main thread after the request runs on io.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ManagerFingerprintModel {

    fun getFingerprintList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getFingerprintList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteFingerprint(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFingerprint(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Takes the same uid and data shape as the other two calls, so the caller alone builds the
     * callback content.
     */
    fun fingerprintCallback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.fingerprintCallback(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
