/*
 * Carries uid, page and pageSize, adding a String room_category_id, the integers factorySn and
 * big_lock_type, and sort_field and sort_type strings.
 */
package com.soltevel.coslock.bean.json

class DeviceListJson2(
    var uid: Int,
    var page: Int,
    var pageSize: Int,
    var room_category_id: String,
    var factorySn: Int,
    var sort_field: String,
    var sort_type: String,
    var big_lock_type: Int
)
