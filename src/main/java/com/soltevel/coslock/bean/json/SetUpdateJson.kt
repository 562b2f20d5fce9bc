package com.soltevel.coslock.bean.json

//设置升级json
data class SetUpdateJson(
    var uid: Int,
    var lock_id: Int,
    var is_update: Int,
)
