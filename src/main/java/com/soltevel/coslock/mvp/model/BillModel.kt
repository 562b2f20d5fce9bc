/*
 * Wraps the order list call: the request runs on the io scheduler and its raw reply string reaches
 * subscribers on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class BillModel {

    fun orderList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.orderList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
