/*
 * Collects the card and check data calls: sending and reading cards, the isOut query, adding a
 * passenger, and sending, fetching and updating check data. Each method forwards uid and the data
 * string unchanged to the service method of the same name and composes ioToMain. The request
 * therefore runs on the io scheduler and the reply string is delivered on the main thread. The
 * model keeps no state between calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class NfcModel {

    fun sendCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun readCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.readCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The answer also comes back as a raw string, so the caller must parse any yes or no value out
     * of the reply.
     */
    fun isOut(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.isOut(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addPassenger(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPassenger(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun checkData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.checkData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getCheckData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCheckData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateCheckData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateCheckData(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
