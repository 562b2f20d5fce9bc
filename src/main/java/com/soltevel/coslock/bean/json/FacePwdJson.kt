/*
 * Pairs two integers, uid and id; generated equality compares both values.
 */
package com.soltevel.coslock.bean.json

data class FacePwdJson(
    var uid: Int,
    var id: Int
)
