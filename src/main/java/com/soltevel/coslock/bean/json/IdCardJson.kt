/*
 * Groups uid with eight unvalidated strings, including idNo and idCardImg; the generated toString
 * prints all of them.
 */
package com.soltevel.coslock.bean.json

data class IdCardJson(
    var uid: Int,
    var phoneNumber: String,
    var idCardImg: String,
    var name: String,
    var sex: String,
    var nation: String,
    var birthday: String,
    var address: String,
    var idNo: String
)
