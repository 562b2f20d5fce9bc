package com.soltevel.coslock.bean.json

/**
 * 人脸认证
 */
data class AuthJson(
    var uid: Int,
    var face_img_url: String
)
