/*
 * Bundles twelve mutable fields: user and lock identifiers, lock type, version and test codes,
 * model, and both room category ids.
 */
package com.soltevel.coslock.bean.json

class AddAdminJson(
    var uid: Int,
    var mac_id: String,
    var bluetooth: String,
    var quantity: String,
    var lockType: String,
    var bigLockType: Int,
    var version: Int,
    var isTest: Int,
    var room_category_id: Int,
    var parent_room_category_id: Int,
    var model: String,
    var is_new_openid: Int
)
