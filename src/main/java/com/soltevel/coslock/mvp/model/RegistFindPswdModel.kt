/*
 * Four pass-throughs that send only data, with no uid argument. findPswd and findPswdNew call two
 * distinct service methods, so switching between them changes which request goes out.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class RegistFindPswdModel {

    fun sendCode(data: String): Observable<String> {
        return RetrofitManager.service.sendCode(data).compose(SchedulerUtils.ioToMain())
    }

    // 邮箱获取验证码 (sendEmailCode)
    fun sendMailCode(data: String): Observable<String> {
        return RetrofitManager.service.sendEmailCode(data).compose(SchedulerUtils.ioToMain())
    }

    fun findPswd(data: String): Observable<String> {
        return RetrofitManager.service.findPswd(data).compose(SchedulerUtils.ioToMain())
    }

    fun findPswdNew(data: String): Observable<String> {
        return RetrofitManager.service.findPswdNew(data).compose(SchedulerUtils.ioToMain())
    }
}
