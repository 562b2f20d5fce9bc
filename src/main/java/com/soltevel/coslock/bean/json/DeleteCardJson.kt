/*
 * Pairs a uid with an id; data class equality compares both values.
 */
package com.soltevel.coslock.bean.json

data class DeleteCardJson(
    var uid:Int,
    var id:Int
)
