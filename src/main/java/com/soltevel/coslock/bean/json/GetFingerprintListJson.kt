package com.soltevel.coslock.bean.json

/**
 * 指纹/卡列表
 */
data class GetFingerprintListJson(
    var uid: Int,
    var manage_id: Int,
    var page: Int,
    var pageSize: Int
)
