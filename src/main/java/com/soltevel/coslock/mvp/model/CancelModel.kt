/*
 * Wraps the cancel and changeUser calls. Both pass uid and data straight to the service and return
 * the reply string on the main thread after running on io.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CancelModel {

    fun cancel(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.cancel(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun changeUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.changeUser(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
