/*
 * Mutable record of id, lock_id, number, text and status; equality compares all five.
 */
package com.soltevel.coslock.bean

data class LadderBean(
    var id: Int,
    var lock_id: Int,
    var number: Int,
    var text: String,
    var status:String,//用户 开关
)
