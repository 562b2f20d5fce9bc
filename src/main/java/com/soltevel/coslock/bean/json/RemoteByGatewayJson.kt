/*
 * Holds four mutable values; as a data class, equality and copy() cover all of them.
 */
package com.soltevel.coslock.bean.json

data class RemoteByGatewayJson(
    var uid: Int,
    var lock_id: Int,
    var mac_id: String,
    var isWifi: Int
)
