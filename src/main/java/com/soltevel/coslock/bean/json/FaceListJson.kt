/*
 * Holds a uid with page and pageSize integers; no range check is made here.
 */
package com.soltevel.coslock.bean.json

data class FaceListJson(
    var uid:Int,
    var page:Int,
    var pageSize:Int
)
