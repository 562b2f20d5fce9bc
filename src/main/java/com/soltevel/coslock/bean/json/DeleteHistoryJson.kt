/*
 * Pairs uid with history_id, which is a String, not an Int.
 */
package com.soltevel.coslock.bean.json

data class DeleteHistoryJson(
    var uid:Int,
    var history_id:String
)
