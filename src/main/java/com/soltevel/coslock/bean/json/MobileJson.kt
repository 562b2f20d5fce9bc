/*
 * Mutable value holder pairing a uid with a mobile string; equality compares both fields.
 */
package com.soltevel.coslock.bean.json

data class MobileJson(
    var uid: Int,
    var mobile: String
)
