/*
 * Wraps the sendMail and updateMail calls. Both take uid and data, run on the io scheduler and
 * return the reply string on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class EmailModel {

    fun sendMail(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendMail(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateMail(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateMail(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
