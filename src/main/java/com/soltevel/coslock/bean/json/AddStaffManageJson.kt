package com.soltevel.coslock.bean.json

/**
 * 员工管理的锁：lock_id 为要管理的锁，cancelManage 为取消管理的锁
 */
data class AddStaffManageJson(
    var uid: Int,
    var staff_id: Int,
    var staff_uid: Int,
    var lock_id: String,
    var cancelManage: String
)
