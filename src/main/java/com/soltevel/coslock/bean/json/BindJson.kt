/*
 * Holds five mutable String fields, with equality, copy and toString generated from all of them.
 */
package com.soltevel.coslock.bean.json

data class BindJson(var mobile: String, var nickname: String, var code: String, var avatar: String, var unionid: String)
