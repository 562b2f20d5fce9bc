package com.soltevel.coslock.bean

/**
 * App update info from app/version: the latest version code, the download address of the apk and
 * whether the update is forced.
 */
data class APPBean(
    var version: Int,
    var down_url: String,
    var is_force: Int
)
