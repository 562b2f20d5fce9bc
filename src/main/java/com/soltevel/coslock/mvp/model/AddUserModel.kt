/*
 * Passes a uid and data string to the service's addUser and returns its String Observable composed
 * with SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddUserModel {
    fun addUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addUser(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }

}
