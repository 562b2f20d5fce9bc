package com.soltevel.coslock.bean.json

/**
 * 创建临时密码 JSON
 */
class AddPinJson(
    var uid: Int,
    var mac_id: String,
    var start_time: Int,
    var end_time: Int,
    var password: String,
    var note: String,
    var isGateWay: Int,
    var is_lora: Int
)
