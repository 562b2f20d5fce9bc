package com.soltevel.coslock.bean.json

/**
 * 早餐列表
 */
data class GetBreakfastListJson(
    var uid: Int,
    var page: Int,
    var pageSize: Int
)
