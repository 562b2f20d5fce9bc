/*
 * Wraps the breakfast list call: the request runs on the io scheduler and the raw reply string
 * reaches subscribers on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class BreakfastListModel {

    fun getBreakfastList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getBreakfastList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
