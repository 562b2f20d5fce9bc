/*
 * Callbacks a presenter invokes on its view: error, success messages and lastLogin.
 */
package com.soltevel.coslock.base

interface IBaseView {

    @Throws(InterruptedException::class)
    fun showError(msg: String)

    @Throws(InterruptedException::class)
    fun showSuccess(msg: String)

    fun lastLogin()
}
