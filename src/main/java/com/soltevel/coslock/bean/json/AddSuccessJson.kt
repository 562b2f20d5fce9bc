package com.soltevel.coslock.bean.json

/**
 * 绑定成功
 */
data class AddSuccessJson(
    var uid: Int,
    var mac_id: String,
    var bind_type: Int
)
