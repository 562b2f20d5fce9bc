/*
 * Sends a deleteManager request for a uid with a data string and returns the service's String
 * Observable composed with SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AuthorityManageModel {
    fun deleteManager(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteManager(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }


}
