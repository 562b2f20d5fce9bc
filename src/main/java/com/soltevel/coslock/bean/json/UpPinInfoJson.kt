/*
 * Groups an id, start and end times, a note and a password id; both times are stored as plain Int
 * values.
 */
package com.soltevel.coslock.bean.json

data class UpPinInfoJson (
    var uid: Int,
    var start_time: Int,
    var end_time: Int,
    var note: String,
    var password_id: Int
)
