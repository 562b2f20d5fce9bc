/*
 * Holds uid and sex as Int values. As a data class, it gets value-based equals, hashCode and copy.
 */
package com.soltevel.coslock.bean.json

data class UpdateSexJson(
        var uid: Int,
        var sex: Int
) {
}
