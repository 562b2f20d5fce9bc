/*
 * Describes one managed room occupant: user identity, room number, a start and end time stored as
 * integers, a status and a door-opening flag.
 */
package com.soltevel.coslock.bean

data class PassengerInfo(
        var manage_id:Int,
        var uid:Int,
        var mobile:String,
        var avatar:String,
        var user_name:String,
        var img_url:String,
        var roomNumber:String,
        var start_time:Int,
        var end_time:Int,
        var status:Int,
        var is_open_door:Int,
        var other_information:String,
        var nickname:String
)
