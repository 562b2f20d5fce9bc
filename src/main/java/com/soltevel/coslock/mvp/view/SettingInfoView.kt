/*
 * Contract for a lock settings screen. Its presenter resets the lock, changes its password, reads
 * the server time and reports reset results by mac_id. It also edits the image, note or quantity
 * by lock_id. Each of the first four calls has a View callback that takes a string, and the three
 * updateLockInfo_ calls have none.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface SettingInfoView {

    interface View : IBaseView {
        fun showPswdResult(paramar: String)
        fun resetServiceSuccess(data: String)
        fun showServerTime(msg: String)
        fun showCallBackResult(msg: String)
    }

    interface Presenter : IPresenter<View> {
        fun reset(uid: Int, mac_id: String)
        fun updatePswd(uid: Int, mac_id: String, pswd: String)
        fun getServerTime(uid: Int, mac_id: String)
        fun callbackReset(uid: Int, mac_id: String)
        fun updateLockInfo_Image(uid: Int, lock_id: Int, file: String)
        fun updateLockInfo_Note(uid: Int, lock_id: Int, note: String)
        fun updateLockInfo_Quantity(uid: Int, lock_id: Int, quantity: Int)
    }

}
