/*
 * Holds uid, face_id and a String action; equality compares all three.
 */
package com.soltevel.coslock.bean.json

data class DeleteFaceByBlueNotifyJson(
    var uid:Int,
    var face_id: Int,
    var action:String
)
