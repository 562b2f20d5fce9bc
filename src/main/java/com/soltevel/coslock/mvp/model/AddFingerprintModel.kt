/*
 * Forwards fingerprint calls to the API service: adding a fingerprint, sending a fingerprint
 * callback and fetching lock callback info. Each passes the uid and data string unchanged and
 * returns a String Observable composed with SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddFingerprintModel {
    fun addFingerprint(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addFingerprint(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun fingerprintCallback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.fingerprintCallback(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun getLockCallbackInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getLockCallbackInfo(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

}
