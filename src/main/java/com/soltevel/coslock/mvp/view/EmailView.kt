/*
 * Declares a Presenter that sends to an email address and updates the email, avatar, nickname and
 * sex. The View is told only when a send or an email update succeeds.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface EmailView {

    interface View : IBaseView {

        fun sendSuccess()

        fun updateSuccess()

    }

    interface Presenter : IPresenter<View> {

        fun sendEmail(uid: Int, mail: String)

        fun updateEmail(uid: Int, mail: String, code: String)

        fun updateAvatar(uid: Int, avatar: String)

        fun updateName(uid: Int, nickname: String)

        fun updateSex(uid: Int, sex: Int)
    }
}
