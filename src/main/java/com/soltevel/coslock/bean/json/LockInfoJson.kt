package com.soltevel.coslock.bean.json

/**
 * 更改锁的详情json
 */

data class LockInfoJson (
    /**
     * userId
     */
    var uid : Int,
    /**
     * manageid
     */
    var manage_id : Int
)
