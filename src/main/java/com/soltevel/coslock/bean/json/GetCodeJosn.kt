/*
 * Holds a uid, a time string and an integer is_check flag.
 */
package com.soltevel.coslock.bean.json

data class GetCodeJosn(
    var uid: Int,
    var time: String,
    var is_check: Int
)
