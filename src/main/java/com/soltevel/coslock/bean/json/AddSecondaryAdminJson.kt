/*
 * Pairs a mobile and note with uid and lock_id; a plain class, so equality compares references.
 */
package com.soltevel.coslock.bean.json

class AddSecondaryAdminJson(
    var uid: Int,
    var mobile: String,
    var lock_id: Int,
    var note: String
)
