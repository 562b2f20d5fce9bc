/*
 * Mutable data class pairing a uid with an imgUrl string; equality compares both fields.
 */
package com.soltevel.coslock.bean.json

data class PhotoJson(var uid: Int, var imgUrl: String)
