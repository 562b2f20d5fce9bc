package com.soltevel.coslock.bean.json

//设置音量json
data class SetVolumeJson(
    var uid: Int,
    var mac_id: String,
    var type: Int,
)
