/*
 * Wraps the password list and edit calls of RetrofitManager.service, passing uid and data through
 * unchanged and composing each result with SchedulerUtils.ioToMain(). No state is kept between
 * calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GetPwdListModel(){
    fun getPwdList(uid: Int,data: String): Observable<String>{
        return RetrofitManager.service
            .getPwdList(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun reAddPassword(uid: Int,data: String): Observable<String>{
        return RetrofitManager.service
            .reAddPassword(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun deletePassword(uid: Int,data: String): Observable<String>{
        return RetrofitManager.service
            .deletePassword(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    // 在通行方式里面删除密码
    fun deletePasswordInAccessControl(uid: Int,data: String): Observable<String>{
        // Uses a service method distinct from deletePassword, so the two deletion paths are
        // separate endpoints even with identical arguments.
        return RetrofitManager.service
            .deletePasswordInAccessControl(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }

    fun updatePassword(uid: Int,data: String): Observable<String>{
        // Forwards to the service's upPassword, so the public name differs from the endpoint
        // method it calls.
        return RetrofitManager.service
            .upPassword(uid,data)
            .compose(SchedulerUtils.ioToMain())
    }
}
