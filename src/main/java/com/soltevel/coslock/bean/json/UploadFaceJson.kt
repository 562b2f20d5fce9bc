package com.soltevel.coslock.bean.json

/**
 * Holds uid, faceImg and note. As a data class, its generated toString includes the whole faceImg
 * string.
 */
data class UploadFaceJson(
        var uid: Int,
        var faceImg: String,
        var note:String
) {
}
