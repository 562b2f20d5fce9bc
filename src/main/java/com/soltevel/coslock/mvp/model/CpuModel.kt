/*
 * Calls for CPU cards: fetching card data and issue codes, and adding, listing and deleting cards.
 * Each method forwards uid and data to the service and composes ioToMain, so the reply string is
 * observed on the main thread.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CpuModel {

    fun getCpuData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCpuData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCpuCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCpuCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // cpu卡列表 (v4/lockCardCpu/lists)
    fun getCardList(uid: Int, data: String): Observable<String> {
        // Calls getCpuCardList. CardManageModel.getCardList and Mvmodel.getCardList share this
        // model name but call other service methods.
        return RetrofitManager.service.getCpuCardList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    // cpu卡删除 (v4/lockCardCpu/delCard)
    fun deleteCard(uid: Int, data: String): Observable<String> {
        // Calls deleteCpuCard, which is distinct from the deleteCard call used by CardManageModel.
        return RetrofitManager.service.deleteCpuCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getCode(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCode(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
