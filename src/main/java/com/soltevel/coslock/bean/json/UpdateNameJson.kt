/*
 * Holds uid and nickname. As a data class, it gets value-based equals, hashCode, copy and
 * toString.
 */
package com.soltevel.coslock.bean.json

data class UpdateNameJson(
        var uid: Int,
        var nickname: String
) {
}
