/*
 * Wraps service.countRoomPrice alone, forwarding uid and data and returning the reply String
 * through ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class PriceModel {

    fun countRoomPrice(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.countRoomPrice(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
