package com.soltevel.coslock.bean.json

/**
 * 修改管理员的密码、卡号、指纹
 */
data class ManagerUpdateJson(
    var uid: Int,
    var password: String,
    var card_num: String,
    var fingerprint_num: String,
    var manager_id: Int
)
