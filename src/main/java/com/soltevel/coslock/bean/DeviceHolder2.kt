package com.soltevel.coslock.bean

/**
 *
 *  DeviceHolder2
 *  功能描述：DeviceHolder2
 *
 */

data class DeviceHolder2<T>(
    var lockList: T,
    var room_category_id: Int
)
