/*
 * Carries a uid, phoneNumber and faceImg, all required because none is nullable.
 */
package com.soltevel.coslock.bean.json

data class FaceContrastJson(
    var uid: Int,
    var phoneNumber: String,
    var faceImg: String
)
