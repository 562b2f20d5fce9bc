/*
 * Holds the seven text fields of one ID card record, all mutable and non-null.
 */
package com.soltevel.coslock.bean

data class IdCardInfo(
    var name: String,
    var sex: String,
    var nation: String,
    var birthday: String,
    var address: String,
    var idNo: String,
    var idCardImg: String
)
