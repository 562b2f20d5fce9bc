/*
 * Holds one record of credential and user fields as a mutable data class.
 */
package com.soltevel.coslock.bean

/**
 * Both times are kept as String values.
 */
data class GBean
(var manager_id:Int,
var uid:Int,
var type:Int,
var password:String,
var card_num:String,
var fingerprint_num:String,
var create_time:String,
var update_time:String,
var status:Int,
var nickname:String,
var avatar:String
)
