package com.soltevel.coslock.bean

/**
 * One issued CPU card. time is a Unix time in seconds; lock_num is how many locks it opens.
 */
data class CpuCardBean(
    var id: Int,
    var card_num: String,
    var nickname: String,
    var lock_num: Int,
    var time: Int
)
