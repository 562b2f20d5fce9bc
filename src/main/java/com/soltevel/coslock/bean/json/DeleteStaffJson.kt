/*
 * Data class pairing uid and staff_id; its hand-written toString matches the generated format.
 */
package com.soltevel.coslock.bean.json

data class DeleteStaffJson(
    var uid: Int,
    var staff_id: Int
) {
    override fun toString(): String {
        return "DeleteStaffJson(uid=$uid, staff_id=$staff_id)"
    }
}
