/*
 * Data class pairing an Int uid with a String card_num.
 */
package com.soltevel.coslock.bean.json

data class SendCardDecodeSyntonyJson(
    var uid: Int,
    var card_num: String
)
