/*
 * Holds uid, a String mac_id and an Int palm_id, all mutable and non-null.
 */
package com.soltevel.coslock.bean.json

data class DeleteHandByBlueJson(
    var uid:Int,
    var mac_id: String,
    var palm_id: Int
)
