package com.soltevel.coslock.bean

/**
 * One issued M1 card. end_time is a Unix time in seconds.
 */
data class MainCardBean(
    var id: Int,
    var card_num: String,
    var note: String,
    var end_time: Int
)
