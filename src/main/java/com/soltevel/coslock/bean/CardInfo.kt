/*
 * Mutable data record for one card on a lock, with owner display fields.
 */
package com.soltevel.coslock.bean

data class CardInfo(
    var card_id: Int,
    var card_num: String,
    var is_admin: Int,
    var manage_id: Int,
    var start_time: Int,
    var end_time: Int,
    var status: Int,
    var note: String,
    var uid: Int,
    var nickname: String,
    var avatar: String,
    var serial_number: Int,
    var is_nfc: Int,
    var lock_id: Int,
    var mobile:String,
    var is_coercion: Int
)
