/*
 * Contract for time-limited passwords on a lock. getLimitePswd sends a type, a note and start and
 * end times as Strings, and showPswd receives the result as a String. History comes back paged as
 * BaseList<LimitPswd>. deletePassword and deleteCallback take the same four arguments: uid,
 * lock_id, mac_id and password_id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.LimitPswd
import com.soltevel.coslock.bean.json.LockInfo

interface LimitPswdView {

    interface View : IBaseView {
        fun showPswd(pswd: String)
        fun showPswdHistoryList(pswdList: BaseList<LimitPswd>)
        /**
         * Takes the LockInfo list for a deletion and declares InterruptedException for Java
         * callers.
         */
        @Throws(InterruptedException::class)
        fun deletePassword(list: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {
        fun getLimitePswd(
            uid: Int,
            lock_id: Int,
            type: Int,
            note: String,
            startTime: String,
            endTime: String
        )

        fun getPasswordHistory(uid: Int, lock_id: Int, page: Int, pageSize: Int)
        fun deletePassword(uid: Int, lock_id: Int, mac_id: String, password_id: Int)
        fun deleteCallback(uid: Int, lock_id: Int, mac_id: String, password_id: Int)
    }
}
