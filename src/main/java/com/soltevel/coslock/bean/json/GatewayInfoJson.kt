/*
 * Pairs a uid with a numeric gateway id, compared by value.
 */
package com.soltevel.coslock.bean.json

data class GatewayInfoJson(
    var uid : Int,
    var gateway_id : Int
)
