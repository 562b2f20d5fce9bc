/*
 * Declares the contract for adding a password to a lock, either directly or through access
 * control. The View receives LockInfo lists or a remote-check prompt.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface AddPinView {
    interface View : IBaseView {

        /**
         * isGateWay arrives as an Int, the same type the Presenter methods take for that flag.
         */
        fun addPwd(list: List<LockInfo>, id: Int,isGateWay: Int)

        fun remoteCheck()

    }

    interface Presenter : IPresenter<View> {

        fun addPwd(
            uid: Int,
            mac_id: String,
            start_time: Int,
            end_time: Int,
            password: String,
            note: String,
            isGateWay: Int
        )

        /**
         * Same arguments as addPwd plus a trailing is_lora Int flag.
         */
        fun addPwdInAccessControl(
            uid: Int,
            mac_id: String,
            start_time: Int,
            end_time: Int,
            password: String,
            note: String,
            isGateWay: Int,
            is_lora: Int
        )
    }
}
