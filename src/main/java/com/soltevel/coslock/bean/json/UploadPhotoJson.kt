package com.soltevel.coslock.bean.json

/**
 * 上传人脸图片（base64）
 */
data class UploadPhotoJson(
    var uid: Int,
    var faceImg: String
)
