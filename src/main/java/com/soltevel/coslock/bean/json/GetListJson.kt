/*
 * Holds uid, lock_id and manage_id, all integers, compared by value.
 */
package com.soltevel.coslock.bean.json

data class GetListJson(
    var uid : Int,
    var lock_id : Int,
    var manage_id : Int
)
