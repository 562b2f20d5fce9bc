package com.soltevel.coslock.bean.json

/**
 * 删除分组
 */
data class DeleteGroupJson(
    var uid: Int,
    var room_category_id: Int
)
