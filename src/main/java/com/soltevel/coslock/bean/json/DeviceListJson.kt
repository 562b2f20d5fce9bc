/*
 * Plain class holding uid, page, pageSize and a searchData string, with equality by identity.
 */
package com.soltevel.coslock.bean.json

class DeviceListJson(
    var uid: Int,
    var page: Int,
    var pageSize: Int,
    var searchData: String
)
