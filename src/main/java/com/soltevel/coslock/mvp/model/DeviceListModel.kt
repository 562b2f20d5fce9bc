/*
 * Lists devices and access controls, deletes a device and fetches basic user info. Every method
 * forwards uid and data unchanged to one service call and composes ioToMain, so the work runs on
 * io and results arrive on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class DeviceListModel {

    fun getDeviceList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDeviceList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getAccessControlList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getAccessControlList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * getAccessControlList2 is a separate service method from getAccessControlList, taking the
     * same arguments.
     */
    fun getAccessControlList2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getAccessControlList2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteDevice(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteDevice(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 获取用户基本信息 (v1/user/userInfo)
    fun userInfo(uid: Int, data: String): Observable<String> {
        // Calls the service's getUserInfo1, not a method named userInfo.
        return RetrofitManager.service.getUserInfo1(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
