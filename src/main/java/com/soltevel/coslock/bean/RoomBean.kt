/*
 * Describes a room with its lock, category, manager and time fields, all mutable.
 */
package com.soltevel.coslock.bean

/**
 * Only mac_id is nullable; end_time and statr_time are plain Ints.
 */
data class RoomBean(var room_id:Int,
                    var room_name:String,
                    var lock_id:Int,
                    var room_category_id:Int,
                    var type:Int,
                    var end_time:Int,
                    var manage_uid:String,
                    var manage_id:Int,
                    var mac_id:String?,
                    var statr_time:Int)
