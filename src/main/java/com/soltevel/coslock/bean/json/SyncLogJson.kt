package com.soltevel.coslock.bean.json

//门锁日志上传json
class SyncLogJson(
    var uid: Int,
    var mac_id: String,
    var syncData: String,
)
