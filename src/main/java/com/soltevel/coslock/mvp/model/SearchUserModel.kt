/*
 * Two pass-throughs, searchUserData and deleteManager. Each forwards uid and data unchanged to the
 * service method of the same name, and the model keeps no state between them.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SearchUserModel {

    fun searchUserData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.searchUserData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteManager(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteManager(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
