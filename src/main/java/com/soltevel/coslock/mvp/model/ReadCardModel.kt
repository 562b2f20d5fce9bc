/*
 * Four pass-throughs to service methods of the same names: getRoomInfo, roomCheckOut,
 * quitCardDecode and quitSyntony. None of them parses or checks anything; the caller builds data
 * and reads the returned String.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ReadCardModel {

    fun getRoomInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getRoomInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun roomCheckOut(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.roomCheckOut(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * data is sent untouched, and no decoding happens in this model.
     */
    fun quitCardDecode(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.quitCardDecode(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun quitSyntony(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.quitSyntony(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
