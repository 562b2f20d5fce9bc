/*
 * Mutable data class holding a uid, card, fingerprint and password strings, and an integer type.
 */
package com.soltevel.coslock.bean.json

data class PassJson(var uid: Int, var card_num: String, var fingerprint_num: String, var password: String, var type: Int)
