package com.soltevel.coslock.bean

/**
 * Reply of the lock time call: msg is the time data to show.
 */
data class GetLockTimeBean(var msg: String)
