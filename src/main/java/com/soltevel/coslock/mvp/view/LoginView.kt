/*
 * Groups three login flows, each a View and Presenter pair: mobile with a code from sendCode, a Wx
 * code login, and mobile with a password. Every View receives a UserInfo through showUserInfo.
 * Only the mobile-code View also has shouCode, which receives the code string.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface LoginView {

    interface View : IBaseView {
        fun shouCode(code: String)
        fun showUserInfo(userInfo: UserInfo)
    }

    interface WxLoginView : IBaseView {
        fun showUserInfo(userInfo: UserInfo)
    }

    interface PswdLoginView : IBaseView {
        fun showUserInfo(userInfo: UserInfo)
    }


    interface Presenter : IPresenter<View> {
        fun sendCode(mobile: String)
        fun login(mobile: String, code: String)
    }

    interface WxLoginPresenter : IPresenter<WxLoginView> {
        fun wxLogin(code: String)
    }

    interface PswdLoginPresenter : IPresenter<PswdLoginView> {
        fun pswdLogin(mobile: String, pswd: String)
    }

}
