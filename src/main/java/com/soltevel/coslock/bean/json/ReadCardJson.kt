/*
 * Data class pairing a uid with a card_num string.
 */
package com.soltevel.coslock.bean.json

data class ReadCardJson(var uid: Int, var card_num: String)
