package com.soltevel.coslock.bean.json

//员工管理json
data class StaffManageJson(
    var uid: Int,
    var staff_id: Int,
    var staff_uid: Int,
    var room_category_id: String,
    var searchData: String,
    var page: Int,
    var pageSize: Int,
)
