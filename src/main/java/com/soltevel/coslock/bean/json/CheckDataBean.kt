/*
 * A data class of uid plus the Strings card_num and syncdata, compared by value.
 */
package com.soltevel.coslock.bean.json

data class CheckDataBean(var uid: Int, var card_num: String, var syncdata: String)
