/*
 * Covers the general card list, managed rooms, adding managed room cards, and the encrypt and
 * decode info calls. Each method forwards uid and data to one service call and composes ioToMain,
 * so the reply string arrives on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class Mvmodel {

    // 通用列表 (v4/generalList)
    fun getCardList(uid: Int, data: String): Observable<String> {
        // Calls getCardList2, a different service method from the one CardManageModel.getCardList
        // uses.
        return RetrofitManager.service.getCardList2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getManageRoom(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getManageRoom(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addManageRoomCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addManageRoomCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * getEncryptInfo and getDecodeInfo are separate service calls. The data string is passed as
     * is, and no encryption or decoding happens in this model.
     */
    fun getEncryptInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getEncryptInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getDecodeInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDecodeInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
