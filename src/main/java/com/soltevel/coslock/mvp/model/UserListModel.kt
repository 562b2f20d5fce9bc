/*
 * Two pass-throughs, getUserList and removeUser, each forwarding uid and data unchanged to the
 * service method of the same name and returning the reply String.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UserListModel {

    fun getUserList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun removeUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.removeUser(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
