package com.soltevel.coslock.bean.json

/**
 * 门锁管理 JSON
 */
class AddLockManageJson(
    var uid: Int,
    var mac_id: String,
    var bluetooth: String,
    var note: String,
    var quantity: String,
    var open_id: String,
    var key: String,
    var lockType: Int
)
