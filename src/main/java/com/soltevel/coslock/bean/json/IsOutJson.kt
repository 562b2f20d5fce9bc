/*
 * Pairs uid with a string card_num; as a data class it uses value equality.
 */
package com.soltevel.coslock.bean.json

data class IsOutJson(
    var uid: Int,
    var card_num: String
)
