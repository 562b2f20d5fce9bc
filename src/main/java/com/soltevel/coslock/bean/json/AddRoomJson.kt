/*
 * Seven mutable values, with Int start_time and end_time; as a data class, it compares by value.
 */
package com.soltevel.coslock.bean.json

data class AddRoomJson(
    var uid: Int,
    var room_name: String,
    var room_id: Int,
    var room_category_id: Int,
    var start_time: Int,
    var end_time: Int,
    var lock_id: Int
)
