/*
 * Holds five mutable values: uid, a mac_id string, and the integers setType, result and value.
 */
package com.soltevel.coslock.bean.json

data class SetCallBackJson(
    var uid: Int,
    var mac_id: String,
    var setType: Int,
    var result: Int,
    var value: Int
)
