package com.soltevel.coslock.bean

/**
 *
 *  EncryptCardBean
 *  功能描述：EncryptCardBean
 *
 */

data class EncryptCardBean(
    var num: Int
)
