/*
 * Data class holding one staff member's ids, profile strings and a count string.
 */
package com.soltevel.coslock.bean

data class StaffBean(
    var staff_id:Int,
    var staff_uid:Int,
    var uid:Int,
    var nickname:String,
    var mobile:String,
    var avatar:String,
    var count:String
)
