/*
 * Carries the same nine Int properties as UpdateUser1Json, plus mobile_password_power and type. It
 * adds six String properties, from note through floor, and all seventeen are required, non-null
 * constructor parameters.
 */
package com.soltevel.coslock.bean.json

class UpdateUserAuJson(
        var uid: Int,
        var manage_id: Int,
        var start_time: Int,
        var end_time: Int,
        var is_face: Int,
        var lock_id: Int,
        var card_power: Int,
        var fingerprint_power: Int,
        var power_password: Int,
        var mobile_password_power: Int,
        var type: Int,
        var note: String,
        var week_days:String,
        var day_start_time:String,
        var day_end_time:String,
        var big_lock_ids:String,
        var floor:String
){

}
