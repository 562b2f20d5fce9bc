package com.soltevel.coslock.bean

/**
 *
 *  DeviceHolder
 *  功能描述：DeviceHolder
 *
 */

data class DeviceHolder<T>(
    var totalLock: Int,
    var detailManageId: Int,
    var lockList: T,
    var category_list: List<Category>
)
