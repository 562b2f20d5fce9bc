package com.soltevel.coslock.bean

import com.soltevel.coslock.bean.json.LockInfo

/**
 *
 *  FaceBleBean
 *  功能描述：FaceBleBean
 *
 */

data class FaceBleBean(
    var one: String,
    var password: LockInfo,
    var two: String
)
