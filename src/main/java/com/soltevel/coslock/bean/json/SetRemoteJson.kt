package com.soltevel.coslock.bean.json

//远程开锁json
data class SetRemoteJson(
    var uid: Int,
    var lock_id: Int,
    var open_time: String,
)
