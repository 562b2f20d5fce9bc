/*
 * Holds uid, palm_id and a String action; equality compares all three.
 */
package com.soltevel.coslock.bean.json

data class DeleteHandByBlueNotifyJson(
    var uid:Int,
    var palm_id: Int,
    var action:String
)
