/*
 * Three pass-throughs. getTime and setTime call service methods whose names differ from theirs,
 * while getOpenResult calls the method of the same name. uid and data are forwarded without
 * change.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class RemoteModel {

    // 远程开锁时长 (v4/lock/getRemoteOpenLockTime)
    fun getTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getRemoteOpenLockTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 设置远程开锁时长 (v4/lock/setRemoteOpenLockTime)
    fun setTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setRemoteOpenLockTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * No order with getTime or setTime is enforced here; each call is an independent request.
     */
    fun getOpenResult(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getOpenResult(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
