/*
 * Holds uid, a String mac_id and an Int face_id, all mutable and non-null.
 */
package com.soltevel.coslock.bean.json

data class DeleteFaceByBlueJson(
    var uid:Int,
    var mac_id:String,
    var face_id: Int
)
