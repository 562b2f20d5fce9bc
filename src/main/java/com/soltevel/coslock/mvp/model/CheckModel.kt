/*
 * Wraps the isCheckIn call: it runs on the io scheduler and the raw reply string is delivered on
 * the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CheckModel {

    fun isCheckIn(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.isCheckIn(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
