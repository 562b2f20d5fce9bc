/*
 * A single pass-through to service.getRoomList, forwarding uid and data and returning the reply
 * String through ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class RoomListModel {

    fun getRoomList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getRoomList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
