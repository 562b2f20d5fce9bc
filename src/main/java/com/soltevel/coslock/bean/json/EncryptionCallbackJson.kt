/*
 * Pairs an integer uid with a card_num string; both fields are mutable.
 */
package com.soltevel.coslock.bean.json

data class EncryptionCallbackJson(
    var uid: Int,
    var card_num: String,//编码
)
