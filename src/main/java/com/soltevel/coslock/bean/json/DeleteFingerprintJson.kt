package com.soltevel.coslock.bean.json

/**
 * 删除指纹
 */
data class DeleteFingerprintJson(
    var uid: Int,
    var fingerprint_id: Int
)
