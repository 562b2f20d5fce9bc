/*
 * Holds uid, a String mac_id and password. As a plain class, its toString prints none of these
 * fields.
 */
package com.soltevel.coslock.bean.json

class UpdatePswdJson(
        var uid: Int,
        var mac_id: String,
        var password: String
) {
}
