package com.soltevel.coslock.bean.json

/**
 *     desc   : 支付
 */
data class GetPayJson(
    var uid: Int,
    var lock_id: String,
    var manage_id: String,
    var renew_id: String,
    var num: Int
)
