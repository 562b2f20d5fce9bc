/*
 * Five pass-throughs to service methods of the same names: staffList, addStaff, deleteStaff,
 * staffManageRoomList1 and addStaffManageLock. Each sends uid and data as given and returns the
 * reply String through ioToMain().
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class StaffModel {

    fun staffList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.staffList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addStaff(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addStaff(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteStaff(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteStaff(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The trailing 1 is part of the service method name as well; this calls
     * service.staffManageRoomList1 exactly.
     */
    fun staffManageRoomList1(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.staffManageRoomList1(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addStaffManageLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addStaffManageLock(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
