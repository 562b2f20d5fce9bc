package com.soltevel.coslock.bean.json

/**
 * 管理员添加授权人
 */
data class AddUserJson(
    var uid: Int,
    var mobile: String,
    var start_time: String,
    var end_time: String,
    var is_face: Int,
    var lock_id: Int
)
