/*
 * Groups the calls that list, notify, delete and sync cards. Each method passes uid and the data
 * string unchanged to the matching service call and composes ioToMain. The request then runs on
 * the io scheduler and the reply string reaches the caller on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CardManageModel {

    fun getCardList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCardList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun notifyCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.notifyCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * This is a separate service call from deleteCard, with the same uid and data arguments.
     */
    fun deleteCardInAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCardInAccessControl(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // 同步卡数据 (v4/lock/cardSyncData)
    fun syncCard(uid: Int, data: String): Observable<String> {
        // The model name syncCard differs from the service method it calls, syncCardData.
        return RetrofitManager.service.syncCardData(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
