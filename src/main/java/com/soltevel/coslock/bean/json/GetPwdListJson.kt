/*
 * Holds uid, mac_id, page and pageSize; instances compare by reference.
 */
package com.soltevel.coslock.bean.json

class GetPwdListJson(
    var uid : Int,
    var mac_id : String,
    var page : Int,
    var pageSize : Int
)
