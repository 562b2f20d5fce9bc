package com.soltevel.coslock.bean.json

/**
 * 上传用户图片（base64）
 */
data class UploadUserImg(
    var uid: Int,
    var bestImage: String
)
