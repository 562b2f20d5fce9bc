/*
 * Holds one Int and two Strings, compared field by field as a data class.
 */
package com.soltevel.coslock.bean.json

data class CancelJson(var uid: Int, var mobile: String, var code: String)
