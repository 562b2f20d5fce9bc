/*
 * Five pass-throughs to service methods of the same names for adding, reading, listing, deleting
 * and attaching templates. Each takes uid and data, adds nothing, and returns the reply String
 * through ioToMain(). The class enforces no order; for example, attachTemplate can be called
 * without a prior addTemplate.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class TemplateModel {

    fun addTemplate(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addTemplate(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun templateInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.templateInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun templateList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.templateList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun templateDelete(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.templateDelete(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun attachTemplate(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.attachTemplate(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
