/*
 * Wraps the group requests. Each method forwards uid and data to RetrofitManager.service and
 * applies SchedulerUtils.ioToMain(). Unlike the other models here, every call dereferences service
 * with !!, which throws NullPointerException if it is null at call time.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MakeGroupModel {


    /**
     * Goes through service.addOrUpdateGroup rather than a method named addGroup.
     */
    fun addGroup(uid:Int, data:String): Observable<String> {
        return RetrofitManager.service!!
                .addOrUpdateGroup(uid,data)
                .compose(SchedulerUtils.ioToMain())
    }

    fun getGroupList(uid: Int,data: String): Observable<String> {
        return RetrofitManager.service!!
                .getGroupList(uid,data)
                .compose(SchedulerUtils.ioToMain())
    }

    fun setGroup(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service!!
                .setGroup(uid,data)
                .compose(SchedulerUtils.ioToMain())
    }

    fun deleteGroup(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service!!
                .deleteGroup(uid,data)
                .compose(SchedulerUtils.ioToMain())
    }


    /**
     * No ordering values are built here, and the caller must supply them inside data.
     */
    fun orderGroup(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service!!
                .orderGroup(uid,data)
                .compose(SchedulerUtils.ioToMain())
    }


}
