package com.soltevel.coslock.bean.json

/**
 * 管理的房间列表
 */
data class ManageRoomJson(
    var uid: Int,
    var page: Int,
    var pageSize: Int,
    var room_category_id: String?
)
