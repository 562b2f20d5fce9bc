package com.soltevel.coslock.base

/**
 * Contract every BaseActivity implements: the screen shows errors and, when the server no longer
 * knows the login, goes back to the login page; the presenter sends the errors to the server's
 * error log. A screen that reports no successes ignores them.
 */
interface BaseErrorView {

    interface View : IBaseView {

        override fun showSuccess(msg: String) {
        }
    }

    interface Presenter : IPresenter<View> {

        /**
         * Sends msg, seen by user userId, to the error log.
         */
        fun upLoad(userId: Int, msg: String)
    }
}
