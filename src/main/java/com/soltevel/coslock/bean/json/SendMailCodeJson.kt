package com.soltevel.coslock.bean.json

/**
 * 邮箱获取验证码
 */
data class SendMailCodeJson(
    var email: String
)
