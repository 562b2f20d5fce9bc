/*
 * Wraps the device info and WeChat QR address calls. Each runs on the io scheduler and delivers
 * its raw reply string on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class DeviceInfoModel {

    fun getDeviceInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDeviceInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getWechatQrAddress(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getWechatQrAddress(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
