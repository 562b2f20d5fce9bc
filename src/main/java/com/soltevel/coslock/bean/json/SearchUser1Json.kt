/*
 * Plain class; searchUid is typed as String, unlike the Int uid.
 */
package com.soltevel.coslock.bean.json

class SearchUser1Json (
    var uid: Int,
    var mobile: String,
    var searchUid: String,
    var page: Int,
    var pageSize: Int
)
