package com.soltevel.coslock.bean.json

/**
 * 发送锁信息json
 */

class LockJson (
    /**
     * userId
     */
    var uid : Int,
    /**
     * 锁的id
     */
    var lock_id : Int
    )
