/*
 * Data class pairing uid with manage_id, spelled without the r that DeletePassJson uses.
 */
package com.soltevel.coslock.bean.json

data class DeviceInfoJson(
    var uid: Int,
    var manage_id: Int
) {
    override fun toString(): String {
        return "DeviceInfoJson(uid=$uid, manage_id=$manage_id)"
    }
}
