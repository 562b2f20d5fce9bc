/*
 * A data class of uid, card_num and mobile, compared and copied by value.
 */
package com.soltevel.coslock.bean.json

data class DecodeJson(var uid: Int, var card_num: String, var mobile: String)
