/*
 * Carries uid plus page and pageSize integers; neither value is range-checked here.
 */
package com.soltevel.coslock.bean.json

data class GetWIFIListJson(
    var uid: Int,
    var page: Int,
    var pageSize: Int
)
