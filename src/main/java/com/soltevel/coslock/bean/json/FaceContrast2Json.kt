/*
 * Bundles a uid with nine non-nullable strings, including the faceImg and idCardImg strings.
 */
package com.soltevel.coslock.bean.json

/**
 * Generated equals and hashCode cover all ten properties, so the image strings count too.
 */
data class FaceContrast2Json(
    var uid: Int,
    var faceImg:String,
    var idCardImg:String,
    var mobile:String,
    var userName:String,
    var nation:String,
    var idNo:String,
    var sex:String,
    var birthday:String,
    var address:String
)
