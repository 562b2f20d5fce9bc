/*
 * Holds one lock's record: integer ids and category, plus mac_id, type, quantity, note, bluetooth
 * and img strings.
 */
package com.soltevel.coslock.bean

data class UserRoomInfoBean(
    var lock_id: Int,
    var mac_id: String,
    var lock_type: String,
    var quantity: String,
    var note:  String,
    var bluetooth:  String,
    var img: String,
    var manage_id: Int,
    var room_category_id: Int,
)
