package com.soltevel.coslock.bean.json

/**
 * 升级回调
 */
data class VersionCallbackJson(
    var uid: Int,
    var mac_id: String,
    var firmware_version: String
)
