package com.soltevel.coslock.bean.json

/**
 * 管理卡列表项：end_time 为有效期，num 为权限数
 */
data class ManageCardBean(
    var end_time: String,
    var num: Int
)
