package com.soltevel.coslock.base.rxjava.exception

/**
 * Reply that carries only a result: code 0 means success, msg is the server's message.
 */
data class BaseBean3(var code: Int, var msg: String)
