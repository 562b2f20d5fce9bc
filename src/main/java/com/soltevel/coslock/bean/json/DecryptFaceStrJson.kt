package com.soltevel.coslock.bean.json

/**
 * 解密人脸特征值
 */
data class DecryptFaceStrJson(
    var uid: Int,
    var mac_id: String,
    var str: String
)
