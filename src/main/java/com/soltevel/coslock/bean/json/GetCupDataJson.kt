/*
 * Pairs a uid with lock_id, which is a string here.
 */
package com.soltevel.coslock.bean.json

data class GetCupDataJson(
    var uid : Int,
    var lock_id : String
)
