/*
 * Provides one call that forwards uid and data to the service's getPassList2 and composes it with
 * SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GModel{
    /** 获取网关通行方式 列表**/
    fun getPassList(uid: Int,data : String): Observable<String> {
        return RetrofitManager.service
            .getPassList2(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }
}
