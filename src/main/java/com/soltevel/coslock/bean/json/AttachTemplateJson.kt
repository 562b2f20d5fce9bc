package com.soltevel.coslock.bean.json

/**
 * 锁绑定价格模板
 */
data class AttachTemplateJson(
    var uid: Int,
    var template_id: Int,
    var lock_id: Int
)
