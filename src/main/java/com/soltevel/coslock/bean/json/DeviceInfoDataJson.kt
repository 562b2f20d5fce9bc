/*
 * Plain class of eight mutable fields where only uid and is_all are integers, with equality by
 * identity.
 */
package com.soltevel.coslock.bean.json

class DeviceInfoDataJson(
    var uid: Int,
    var mac_id: String,
    var note: String,
    var image: String,
    var notice: String,
    var room_imgs: String,
    var room_desc: String,
    var is_all: Int
)
