/*
 * Groups a uid with card_num and mobile strings; all three fields are mutable.
 */
package com.soltevel.coslock.bean.json

data class EncryptionJson(
    var uid:Int,
    var card_num:String,
    var mobile:String,
)
