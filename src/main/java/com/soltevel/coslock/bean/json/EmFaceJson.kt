/*
 * Holds nine mutable, non-null values; start_time and end_time are plain strings, not parsed
 * dates.
 */
package com.soltevel.coslock.bean.json

data class EmFaceJson(
    var uid:Int,
    var lock_id:Int,
    var isLocal:Int,
    var face_id:Int,
    var note:String,
    var start_time:String,
    var end_time:String,
    var is_lora_send:Int,
    var isGateWay:Int
)
