package com.soltevel.coslock.bean.json

/**
 * 开锁 和 删除脸
 */
class GetOpenLockAndFaceJson(
    var uid : Int,
    var mac_id : String,
    var manage_id : Int
)
