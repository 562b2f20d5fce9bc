/*
 * Bundles an integer uid with a string mac_id, compared by value as a data class.
 */
package com.soltevel.coslock.bean.json

data class GetRoomByMacJson(
    var uid: Int,
    var mac_id: String
)
