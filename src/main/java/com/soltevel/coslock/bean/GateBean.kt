/*
 * Holds one gateway's fields as a mutable data class.
 */
package com.soltevel.coslock.bean

/**
 * isOnline is an Int, not a Boolean.
 */
data class GateBean(
    var gateway_id:Int,
    var note:String,
    var bluetooth:String,
    var mac_id:String,
    var signal:String,
    var cover: String,
    var version: String,
    var isOnline:Int,
    var lastVersion:String
)
