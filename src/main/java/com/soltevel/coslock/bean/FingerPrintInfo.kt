/*
 * Holds one fingerprint entry's fields as a plain mutable data class.
 */
package com.soltevel.coslock.bean

/**
 * All eleven properties are required and non-null, with no defaults.
 */
data class FingerPrintInfo(
    var fingerprint_id:Int,
    var is_admin:Int,
    var manage_id:Int,
    var start_time:Int,
    var end_time:Int,
    var status:Int,
    var note:String,
    var avatar:String,
    var mobile:String,
    var uid:Int,
    var is_coercion:Int

)
