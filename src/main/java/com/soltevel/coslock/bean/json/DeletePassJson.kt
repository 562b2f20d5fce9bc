/*
 * Data class pairing uid and manager_id; its hand-written toString matches the generated format.
 */
package com.soltevel.coslock.bean.json

data class DeletePassJson(
    var uid: Int,
    var manager_id: Int
) {
    override fun toString(): String {
        return "DeletePassJson(uid=$uid, manager_id=$manager_id)"
    }
}
