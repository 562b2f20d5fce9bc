/*
 * Holds eleven mutable values with mixed camelCase and snake_case names; startTime and endTime are
 * Ints.
 */
package com.soltevel.coslock.bean.json

class AddPassenger1Json(
    var uid: Int,
    var card_num: String,
    var endTime: Int,
    var isFace: Int,
    var is_check: Int,
    var lock_id: Int,
    var mac_id: String,
    var manageId: String,
    var manage_uid: Int,
    var mobile: String,
    var startTime: Int
)
