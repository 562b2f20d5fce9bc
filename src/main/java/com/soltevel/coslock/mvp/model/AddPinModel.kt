/*
 * Forwards password additions to the API service through either addPwd or addPwdInAccessControl.
 * Both pass the uid and data string unchanged and return a String Observable composed with
 * SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddPinModel {
    fun addPwd(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPwd(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
    fun addPwdInAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPwdInAccessControl(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
}
