/*
 * Wraps two bind calls, each run on the io scheduler with its raw reply string delivered on the
 * main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class BindModel {

    /**
     * Unlike bind2, sends no uid; only the data string goes to the service.
     */
    fun bind(data: String): Observable<String> {
        return RetrofitManager.service.bind(data).compose(SchedulerUtils.ioToMain())
    }

    fun bind2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.bind2(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
