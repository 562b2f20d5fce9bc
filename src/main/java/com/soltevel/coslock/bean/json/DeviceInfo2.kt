/*
 * Data class of seven mutable fields, all strings except the integer lock_id.
 */
package com.soltevel.coslock.bean.json

data class DeviceInfo2(
    var mac_id: String,
    var note: String,
    var bluetooth: String,
    var quantity: String,
    var img: String,
    var signal: String,
    var lock_id: Int
)
