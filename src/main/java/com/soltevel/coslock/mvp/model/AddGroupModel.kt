/*
 * Sends group data to the service's addOrUpdateGroup. The !! throws NullPointerException when
 * RetrofitManager.service is null.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

open class AddGroupModel {
    fun addGroup(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service!!.addOrUpdateGroup(uid, data)
            .compose(SchedulerUtils.ioToMain())
    }
}
