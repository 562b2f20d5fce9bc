/*
 * Holds uid, palm_id, isGateWay and is_lora_send, every one an Int.
 */
package com.soltevel.coslock.bean.json

data class DeleteHandByGatewayJson(
    var uid:Int,
    var palm_id: Int,
    var isGateWay: Int,
    var is_lora_send: Int
)
