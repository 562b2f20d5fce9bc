package com.soltevel.coslock.bean.json

/**
 * 添加员工
 */
data class AddStaffJson(
    var uid: Int,
    var mobile: String
)
