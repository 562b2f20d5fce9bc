package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

/**
 * Wraps the newAddUser and addSecondaryAdmin calls. Both forward uid and data unchanged, run on
 * the io scheduler and deliver the reply string on the main thread.
 */
class NewAddUserModel {

    fun newAddUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.newAddUser(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addSecondaryAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSecondaryAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
