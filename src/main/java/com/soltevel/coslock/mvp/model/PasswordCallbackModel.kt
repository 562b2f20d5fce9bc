/*
 * Wraps the single service.passwordCallback request and sends data exactly as given. It returns
 * the service's Observable<String> with the shared ioToMain() transformer applied.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class PasswordCallbackModel {

    fun passwordCallback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.passwordCallback(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
