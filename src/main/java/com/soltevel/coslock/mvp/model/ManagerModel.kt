package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

/**
 * Wraps the getPass and deletePass calls. Both run on the io scheduler and hand back the raw reply
 * string on the main thread.
 */
class ManagerModel {

    fun getPass(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPass(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deletePass(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deletePass(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
