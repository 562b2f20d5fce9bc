/*
 * Holds a uid plus page number and pageSize for paged requests.
 */
package com.soltevel.coslock.bean.json

data class GetConJson(
    var uid : Int,
    var page : Int,
    var pageSize : Int
)
