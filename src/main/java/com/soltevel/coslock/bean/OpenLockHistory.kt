/*
 * Carries one lock-opening history entry as twelve mutable fields, with data-class equality,
 * hashing, copy and toString built over all of them.
 */
package com.soltevel.coslock.bean

/**
 * Every property is non-null, so each value must be supplied when an instance is built.
 */
data class OpenLockHistory (var lock_id : Int,
                       var nickname : String,
                       var avatar : String,
                       var create_time : String,
                       var status : Int,
                       var open_type : String,
                       var adminname : String,
                       var manage_id : Int,
                       var remarks : String,
                       var value : String,
                       var history_id : String,
                       var is_coercion : Int
)
