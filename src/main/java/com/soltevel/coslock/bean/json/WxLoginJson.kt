package com.soltevel.coslock.bean.json

/**
 * 微信登录
 */
data class WxLoginJson(
    var code: String
)
