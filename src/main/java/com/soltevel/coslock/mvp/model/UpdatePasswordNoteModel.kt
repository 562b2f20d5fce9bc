/*
 * Four pass-throughs to service methods of the same names: three named for password, fingerprint
 * and card notes, plus managerUpdate. Each is an independent request with uid and data forwarded
 * as given, so updating several notes takes several calls.
 */
package com.soltevel.coslock.mvp.model

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UpdatePasswordNoteModel {

    fun updatePasswordNote(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updatePasswordNote(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateFingerprintNote(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateFingerprintNote(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateCardNote(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateCardNote(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun managerUpdate(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.managerUpdate(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
