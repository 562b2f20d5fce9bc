/*
 * Plain class, not data, so equals compares identity and toString is inherited from Any.
 */
package com.soltevel.coslock.bean.json

class DeletePasswordJson(
    var uid: Int,
    var lock_id: Int,
    var mac_id: String,
    var password_id: Int
)
