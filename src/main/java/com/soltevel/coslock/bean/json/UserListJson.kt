package com.soltevel.coslock.bean.json

/**
 * 用户列表
 */
data class UserListJson(
    var uid: Int,
    var lock_id: Int,
    var page: Int,
    var pageSize: Int
)
