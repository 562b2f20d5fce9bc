package com.soltevel.coslock.base.rxjava

/**
 * Reply of the lock-admin lookup: code 0 means success, msg is the server's message, lockInfo the
 * admin of the lock.
 */
data class BaseBean2<T>(var code: Int, var msg: String, var lockInfo: T)
