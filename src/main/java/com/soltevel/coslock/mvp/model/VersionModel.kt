/*
 * Four pass-throughs. Three public names (update, update2 and callback) differ from the service
 * methods they call, while getVersionList matches. Each forwards uid and data unchanged, and no
 * order is enforced, so callback can be sent without a prior update.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class VersionModel {

    // 获取锁在线版本 (v4/lock/version)
    fun update(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateVersion(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 获取版本链接 (v4/lock/lockVersionGj)
    fun update2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateVersion2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getVersionList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getVersionList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 升级回调 (v4/lock/upgradeCallback)
    fun callback(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.versionCallback(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
