/*
 * Data class pairing uid and room_id; its hand-written toString matches the generated format.
 */
package com.soltevel.coslock.bean.json

data class DeleteRoomJson(
    var uid: Int,
    var room_id: Int
) {
    override fun toString(): String {
        return "DeleteRoomJson(uid=$uid, room_id=$room_id)"
    }
}
