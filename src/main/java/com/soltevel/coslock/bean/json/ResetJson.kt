/*
 * Has the same two properties as ResetCallBackJson, but is a separate type.
 */
package com.soltevel.coslock.bean.json

class ResetJson (
    var uid: Int,
    var mac_id: String
)
