/*
 * Declares two bindWx overloads and a View that shows a UserInfo or signals bindSuccess. One
 * overload is keyed by uid and code, the other by mobile, profile fields and code.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface BindView {

    interface Presenter : IPresenter<View> {

        fun bindWx(uid: Int, code: String)

        /**
         * Kotlin picks the overload by argument count and types, so a call with five Strings
         * reaches this one.
         */
        fun bindWx(
            mobile: String,
            nickname: String,
            code: String,
            avatar: String,
            unionid: String
        )
    }

    interface View : IBaseView {

        fun showUserInfo(userinfo: UserInfo)

        fun bindSuccess()

    }
}
