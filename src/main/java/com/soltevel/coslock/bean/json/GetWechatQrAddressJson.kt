/*
 * Carries uid, lock_id and a string appId, with data-class value equality.
 */
package com.soltevel.coslock.bean.json

data class GetWechatQrAddressJson(
    var uid: Int,
    var lock_id: Int,
    var appId: String
)
