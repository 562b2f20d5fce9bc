/*
 * Carries a uid, room_category_id and name; a plain class, so equality compares references.
 */
package com.soltevel.coslock.bean.json

class AddGroupJson(
    var uid: Int,
    var room_category_id: Int,
    var name: String
)
