/*
 * Three pass-throughs, setWifi, getWifi and getWifiList, each sending uid and data to the service
 * method of the same name. Nothing is cached, so every getWifi call issues a new service call.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class WifiModel {

    fun setWifi(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setWifi(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getWifi(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getWifi(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getWifiList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getWifiList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
