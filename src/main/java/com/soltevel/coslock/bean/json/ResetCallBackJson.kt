/*
 * Plain class with an Int and a String; instances compare by identity.
 */
package com.soltevel.coslock.bean.json

class ResetCallBackJson (
    var uid: Int,
    var mac_id: String
)
