/*
 * Contract for lock settings. The Presenter sends an is_update flag, reads and syncs lock time
 * either by mac_id through the Lora variants or by a data string, resets a lock by data string,
 * and has resetCallback keyed by mac_id. The View receives LockInfo for a time read or sync, a
 * LockInfo list for a reset, a time string, and success calls. getTime, syncTime and resetSucceed
 * declare InterruptedException for Java callers.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface LockSettingView {

    interface View : IBaseView {
        fun setUpdateSuccess()
        @Throws(InterruptedException::class)
        fun getTime(info: LockInfo)
        @Throws(InterruptedException::class)
        fun syncTime(info: LockInfo)
        fun resetLock(list: List<LockInfo>)
        fun showDataTime(timeData: String)
        @Throws(InterruptedException::class)
        fun resetSucceed()
    }

    interface Presenter : IPresenter<View> {
        fun update(uid: Int, lock_id: Int, is_update: Int)
        fun getLockTime(uid: Int)
        fun syncTimeLora(uid: Int, mac_id: String)
        fun getTimeLora(uid: Int, mac_id: String)
        fun syncTime(uid: Int, data: String)
        fun resetLock(uid: Int, data: String)
        fun resetCallback(uid: Int, mac_id: String)
    }

}
