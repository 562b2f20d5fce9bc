/*
 * Data class of three Ints and a String, all required at construction.
 */
package com.soltevel.coslock.bean.json

data class RoomBindLockJson(
    var uid: Int,
    var room_id: Int,
    var lock_id: Int,
    var mac_id: String
)
