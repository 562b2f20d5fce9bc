/*
 * Bundles six mutable gateway values; as a data class it gets value equality and copy().
 */
package com.soltevel.coslock.bean.json

data class AddGatewayJson(
    var uid: Int,
    var gateway_id: Int,
    var bluetooth: String,
    var note: String,
    var mac_id: String,
    var cover: String
)
