/*
 * Declares the password-list contract. The Presenter pages passwords for a mac_id, updates a
 * password's times and note, and deletes or re-adds it. An access-control deletion adds an isLora
 * flag. The View shows the list, handles LockInfo lists after deletion, prompts a remote check,
 * and receives a password value with its id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.PassWordBean
import com.soltevel.coslock.bean.json.LockInfo

interface GetPwdListView {

    interface View : IBaseView {

        fun showPwdList(list: BaseList<PassWordBean>)

        fun deletePasswordFinish(list: List<LockInfo>, id: Int)

        fun remoteCheck()

        fun addPassword(value: String, id: Int)
    }

    interface Presenter : IPresenter<View> {

        fun getPwdList(uid: Int, mac_id: String, page: Int, pageSize: Int)

        /**
         * Identifies the password by password_id alone, without a mac_id.
         */
        fun updatePassword(
            uid: Int, start_time: Int,
            end_time: Int, note: String, password_id: Int
        )

        fun deletePassword(uid: Int, mac_id: String, password_id: Int)

        fun reAddPassword(uid: Int, mac_id: String, password_id: Int)

        /**
         * Same arguments as deletePassword plus an isLora Int flag.
         */
        fun deletePasswordInAccessControl(
            uid: Int,
            mac_id: String,
            password_id: Int,
            isLora: Int
        )


    }
}
