package com.soltevel.coslock.bean.json

/**
 * Holds uid and macId, named in camel case unlike mac_id in UpdatePswdJson. As a data class, it
 * compares by value.
 */
data class UpdateVersionJson(
        var uid: Int,
        var macId:String
) {
}
