/*
 * Holds one lock password record together with its owner's user details, a start and end time
 * stored as integers, and integer flags.
 */
package com.soltevel.coslock.bean

data class PassWordBean(
        var uid:Int,
        var nickname:String,
        var mobile:String,
        var avatar:String,
        var password_id:Int,
        var lock_id:String,
        var password:String,
        var note:String,
        var start_time:Int,
        var end_time:Int,
        var status:Int,
        var update_time:String,
        var is_custom:Int,
        var is_coercion:Int
)
