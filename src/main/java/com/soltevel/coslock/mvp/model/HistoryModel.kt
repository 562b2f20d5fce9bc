/*
 * Stateless wrapper with one call: statistics forwards uid and data to the service and applies
 * SchedulerUtils.ioToMain() to the String Observable.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class HistoryModel {

    fun statistics(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.statistics(uid, data)
                .compose(SchedulerUtils.ioToMain())

    }

}
