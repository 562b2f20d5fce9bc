/*
 * Holds a lock password entry whose start, end and creation times are plain strings.
 */
package com.soltevel.coslock.bean

data class LimitPswd(
    var id: Int,
    var lock_id: Int,
    var start_time: String,
    var end_time: String,
    var password: String,
    var create_time: String,
    var type: Int,
    var note: String
)
