/*
 * Wraps the service's update call and returns its String Observable, composed with
 * SchedulerUtils.ioToMain(), for callers to subscribe to.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class APPModel {
    fun update(): Observable<String> {
        return RetrofitManager.service.update()
            .compose(SchedulerUtils.ioToMain())
    }
}
