/*
 * Holds uid and mac_id; as a plain class, equality is by reference, not by field values.
 */
package com.soltevel.coslock.bean.json

class GetServerTimeJson(
    var uid: Int,
    var mac_id: String
)
