/*
 * Declares the fingerprint-adding contract. The Presenter starts an add, reports a callback with a
 * step number and forwards raw lock callback text. The View receives a LockInfo list with an id,
 * or a callback string to handle.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface AddFingerprintView {

    interface Presenter : IPresenter<View> {

        fun addFingerprint(uid: Int, mac_id: String,
                           start_time: Int, end_time: Int, manage_id: Int,
                           note: String)

        /**
         * fingerprint_id is a String here, while the View's addFingerprint carries its id as an
         * Int.
         */
        fun addFingerCallBack(
            uid: Int,
            fingerprint_id: String,
            action: String,
            step: Int
        )

        fun getLockCallbackInfo(
            uid: Int,
            mac_id: String,
            str: String
        )
    }

    interface View : IBaseView {

        @Throws(InterruptedException::class)
        fun addFingerprint(list: List<LockInfo>, id: Int)

        fun dealCallbackInfo(info: String)
    }
}
