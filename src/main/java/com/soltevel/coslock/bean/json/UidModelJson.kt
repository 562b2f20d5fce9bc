/*
 * Pairs an integer id with a free-text model string in a mutable data class.
 */
package com.soltevel.coslock.bean.json

data class UidModelJson (
    var uid: Int,                       // 用户id
    var model: String,
)
