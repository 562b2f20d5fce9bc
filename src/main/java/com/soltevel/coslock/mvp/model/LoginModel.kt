/*
 * Wraps the login requests. pswdLogin, wxLogin and sendCode take only a data string, with no uid,
 * and return the raw String response. login instead sends mobile and code and gets an Observable
 * already typed as BaseBean<UserInfo>. Every call applies SchedulerUtils.ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.SchedulerUtils
import com.soltevel.coslock.bean.UserInfo

import io.reactivex.Observable

class LoginModel {



    fun pswdLogin(data: String): Observable<String> {
        return RetrofitManager.service.pswdLogin( data).compose(SchedulerUtils.ioToMain())
    }

    fun wxLogin(data: String): Observable<String> {
        return RetrofitManager.service.wxLogin( data).compose(SchedulerUtils.ioToMain())
    }

    fun sendCode(data: String): Observable<String> {
        return RetrofitManager.service.sendCode(data).compose(SchedulerUtils.ioToMain())
    }

    fun login(mobile: String, code: String): Observable<BaseBean<UserInfo>> {
        return RetrofitManager.service.login(mobile, code).compose(SchedulerUtils.ioToMain())
    }

}
