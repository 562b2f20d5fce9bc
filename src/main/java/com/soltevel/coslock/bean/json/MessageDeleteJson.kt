package com.soltevel.coslock.bean.json

/**
 * 删除消息
 */
data class MessageDeleteJson(
    var uid: Int,
    var message_id: Int
)
