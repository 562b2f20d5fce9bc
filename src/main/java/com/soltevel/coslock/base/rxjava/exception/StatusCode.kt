package com.soltevel.coslock.base.rxjava.exception

/**
 * errno values of the server's replies (BaseBean.errno).
 */
object StatusCode {

    /**
     * The request succeeded; any other errno comes with errmsg saying why it failed.
     */
    const val API_SUCCESS = 0
}
