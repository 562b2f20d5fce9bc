/*
 * Contract for codes and password reset. sendCode goes by mobile and sendMailCode by email, while
 * findPswd and findPswdNew both send mobile, code, password and confirmPassword. The View receives
 * a code message, a UserInfo through a handler that declares InterruptedException, and a
 * codeSuccess call.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.UserInfo

interface RegistFindPswdView {

    interface View : IBaseView {
        fun showCode(msg: String)
        @Throws(InterruptedException::class)
        fun showUserInfo(info: UserInfo)
        fun codeSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun sendCode(mobile: String)
        fun sendMailCode(email: String)
        fun findPswd(mobile: String, code: String, password: String, confirmPassword: String)
        fun findPswdNew(mobile: String, code: String, password: String, confirmPassword: String)
    }
}
