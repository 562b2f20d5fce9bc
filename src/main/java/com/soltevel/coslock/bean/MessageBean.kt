package com.soltevel.coslock.bean

/**
 * One message. The list shows note as the sender when it is set, else the lock's bluetooth name.
 */
data class MessageBean(
    var message_id: Int,
    var nickname: String,
    var avatar: String,
    var content: String,
    var create_time: String,
    var note: String,
    var bluetooth: String
)
