/*
 * Holds two strings, bluetooth and mac_id; instances compare by reference.
 */
package com.soltevel.coslock.bean.json

class GetAdminJson(
    var bluetooth : String,
    var mac_id : String
)
