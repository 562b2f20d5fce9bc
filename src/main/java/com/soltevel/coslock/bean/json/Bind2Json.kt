package com.soltevel.coslock.bean.json

/**
 * 已登录用户绑定微信
 */
data class Bind2Json(
    var uid: Int,
    var code: String
)
