package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LoginModel {



    /**
     * Unlike the other models, login calls take no uid, so all input travels in data.
     */
    fun pswdLogin(data: String): Observable<String> {
        return RetrofitManager.service.pswdLogin( data).compose(SchedulerUtils.ioToMain())
    }

    fun wxLogin(data: String): Observable<String> {
        return RetrofitManager.service.wxLogin( data).compose(SchedulerUtils.ioToMain())
    }

}
