/*
 * Pairs a uid with a mobile String, compared by value as a data class.
 */
package com.soltevel.coslock.bean.json

data class CheckJson(var uid: Int, var mobile: String)
