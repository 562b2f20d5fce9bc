/*
 * Contract for editing lock details and a password by mac_id, with a View that has setSuccess and
 * setPassword, which takes a list of LockInfo.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.LockInfo

interface UpdateDeviceInfoView {
    interface View : IBaseView {
        fun setSuccess()
        fun setPassword(list: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {
        /**
         * is_all is an Int flag, and every other detail is a string.
         */
        fun setLockDta(uid: Int, mac_id: String, note: String, image: String, notice: String,
                       room_imgs: String, room_desc: String, is_all: Int)

        /**
         * version and has_manage are strings.
         */
        fun setPassWord(uid: Int, mac_id: String, version: String, has_manage: String, password: String)
    }
}
