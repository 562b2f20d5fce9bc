package com.soltevel.coslock.bean.json

/**
 * 添加入住人员 JSON
 */
class AddPassengerJson(
    var uid: Int,
    var manage_uid: Int,
    var user_mobile: String,
    var startTime: Int,
    var endTime: Int,
    var is_face: Int,
    var lock_id: Int,
    var is_check: Int,
    var is_breakfast: Int,
    var price: String
)
