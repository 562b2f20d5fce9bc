/*
 * Collects the server calls for room categories and rooms. Every method passes uid and the data
 * string, built by the caller, unchanged to the service method of the same name. Through ioToMain
 * the request runs on the io scheduler while the reply string is observed on the main thread, so
 * presenters can update views directly in their subscribers. The model holds no state of its own,
 * and each call returns a new Observable.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CategoryModel {

    fun categoryList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.categoryList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Parent categories come from their own service call, separate from categoryList, though both
     * take the same uid and data.
     */
    fun parentCategoryList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.parentCategoryList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addRoomCategory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addRoomCategory(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun delCategory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.delCategory(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun bindCategory(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.bindCategory(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addRoom(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addRoom(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteRoom(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteRoom(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun roomList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.roomList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun roomBindLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.roomBindLock(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * There is no mac parameter here; whatever identifies the lock has to travel inside the data
     * string.
     */
    fun getRoomByMac(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getRoomByMac(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
