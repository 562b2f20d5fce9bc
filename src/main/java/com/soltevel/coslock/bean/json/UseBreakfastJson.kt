package com.soltevel.coslock.bean.json

/**
 * 设置用户早餐
 */
data class UseBreakfastJson(
    var uid: Int,
    var u_uid: Int,
    var lock_id: Int
)
