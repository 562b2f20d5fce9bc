package com.soltevel.coslock.bean.json

/**
 * 锁的 wifi 配置：发送时带 uid 和 lock_id，返回时读 name 和 password
 */
data class WifiJson(
    var uid: Int,
    var lock_id: Int,
    var name: String,
    var password: String
)
