/*
 * Exposes the ladder endpoints of RetrofitManager.service as four pass-through methods. Each
 * forwards uid and data unchanged, applies SchedulerUtils.ioToMain() and returns the raw String
 * response for the caller to parse. No state is shared between calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LadderModel {
    fun getLadderList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getLadderList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setLadder(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setLadder(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateLadder(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLadder(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun sendLadderCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendLadderCard(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
