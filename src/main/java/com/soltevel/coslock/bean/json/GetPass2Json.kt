/*
 * Holds uid, manage_id and an integer type, compared by value.
 */
package com.soltevel.coslock.bean.json

data class GetPass2Json(
    var uid: Int,
    var manage_id: Int,
    var type: Int
)
