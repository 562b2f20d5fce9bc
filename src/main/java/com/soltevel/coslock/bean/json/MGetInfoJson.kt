package com.soltevel.coslock.bean.json

/**
 * 发送越权信息信息json
 */

data class MGetInfoJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * manage
     */
    var manage_id : Int
    )
