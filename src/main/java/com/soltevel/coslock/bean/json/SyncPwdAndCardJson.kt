package com.soltevel.coslock.bean.json

//同步密码卡片json
data class SyncPwdAndCardJson(
    var uid: Int,
    var lock_id: Int,
    var isGateWay: Int,
    var isLora: Int,
    var isWifi: Int,
)
