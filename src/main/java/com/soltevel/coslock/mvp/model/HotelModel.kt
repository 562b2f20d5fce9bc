/*
 * Stateless wrapper whose single method forwards uid and data to the service's getHotelCheckInfo
 * and applies SchedulerUtils.ioToMain(), returning the raw String response.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class HotelModel {

    fun getHotelCheckInfo(uid: Int,data: String):Observable<String>{
        return RetrofitManager.service.getHotelCheckInfo(uid,data).compose(SchedulerUtils.ioToMain())
    }
}
