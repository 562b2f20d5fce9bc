package com.soltevel.coslock.bean.json

/**
 * 通用添加：管理卡，lock_ids 为锁 id 列表
 */
data class ManageRoomCardJson(
    var uid: Int,
    var end_time: String,
    var card_num: String,
    var lock_ids: String
)
