package com.soltevel.coslock.bean

/**
 *
 *  EncryptBean
 *  功能描述：EncryptBean
 *
 */

data class EncryptBean(
    var key: String,
    var mobile_section: Int,
    var mobile_syncdata: String,
    var section: Int,
    var syncdata: String
)
