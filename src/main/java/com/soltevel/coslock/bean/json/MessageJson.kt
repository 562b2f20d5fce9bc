package com.soltevel.coslock.bean.json

/**
 * 发送消息
 */
data class MessageJson(
    var uid: Int,
    var lock_id: Int,
    var content: String
)
