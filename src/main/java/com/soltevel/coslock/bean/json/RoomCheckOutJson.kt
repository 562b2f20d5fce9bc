/*
 * Data class; here manage_id is a String, while RemoveUserJson types it as Int.
 */
package com.soltevel.coslock.bean.json

data class RoomCheckOutJson(
    var uid: Int,
    var mac_id: String,
    var manage_id: String
)
