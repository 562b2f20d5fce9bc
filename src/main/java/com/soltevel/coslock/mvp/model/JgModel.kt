/*
 * Stateless wrapper whose only method sends uid and data to the service's bindJg endpoint, with
 * SchedulerUtils.ioToMain() applied.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class JgModel {
    fun bindJg(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.bindJg(uid,data).compose(SchedulerUtils.ioToMain())
    }
}
