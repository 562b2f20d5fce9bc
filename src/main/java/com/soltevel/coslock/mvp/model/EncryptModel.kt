/*
 * Wraps six card endpoints of RetrofitManager.service. Each method takes a user id and a data
 * string, passes both through unchanged, and returns the service's Observable<String> after
 * composing it with SchedulerUtils.ioToMain(). The class keeps no state, so calls may come in any
 * order and each one yields its own stream.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class EncryptModel(){
    fun sendCardEncryption(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .sendCardEncryption(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    /**
     * The Syntony variant is a separate service method from sendCardEncryption; neither call
     * triggers the other here.
     */
    fun sendCardEncryptionSyntony(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .sendCardEncryptionSyntony(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun readCard(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .readCard(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun sendCardDecode(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .sendCardDecode(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun sendCardDecodeSyntony(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .sendCardDecodeSyntony(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun getEncryptCardNum(uid: Int, data : String): Observable<String> {
        return RetrofitManager.service
            .getEncryptCardNum(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }
}
