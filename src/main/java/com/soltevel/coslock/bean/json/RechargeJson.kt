/*
 * Data class pairing a uid with a money amount kept as a String, not a number.
 */
package com.soltevel.coslock.bean.json

data class RechargeJson(var uid: Int, var money: String)
