package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

/**
 * Wraps the calls that send, list and delete messages. Each forwards uid and the data string
 * unchanged to the service method of the same name and composes ioToMain, so the request runs on
 * io and the reply string reaches the caller on the main thread.
 */
class MessageModel {

    fun sendMessage(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendMessage(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getMessageList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getMessageList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteMessage(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteMessage(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
