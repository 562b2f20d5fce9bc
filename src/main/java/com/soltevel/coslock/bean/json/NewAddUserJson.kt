/*
 * Holds seventeen mutable fields; start_time and end_time are Ints, while week_days,
 * day_start_time, day_end_time, big_lock_ids and floor are plain strings.
 */
package com.soltevel.coslock.bean.json

class NewAddUserJson (var uid: Int,var mobile: String,var start_time: Int,var end_time: Int,var is_face: Int,var lock_id: Int,
                      var card_power: Int,var fingerprint_power: Int,var power_password: Int,var mobile_password_power: Int,
                      var type:Int, var note:String, var week_days:String, var day_start_time:String,var day_end_time:String,var big_lock_ids: String,var floor: String)
