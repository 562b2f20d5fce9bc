/*
 * Holds one pass-through whose public name, getPriceSetList, differs from the service method it
 * calls, getRoomPriceList.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class PriceSetListModel {

    // 房价列表 (v4/lock/setroomPriceListNew)
    fun getPriceSetList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getRoomPriceList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
