/*
 * Mutable data record with one history entry's ids, open type, status, remarks and display fields.
 */
package com.soltevel.coslock.bean

data class CHBean(
    var history_id: Int,
    var lock_id: Int,
    var manage_id: Int,
    var open_type: Int,
    var remarks: String,
    var nickname:String,
    var avatar:String,
    var create_time:String,
    var status:Int,
    var adminname:String
)
