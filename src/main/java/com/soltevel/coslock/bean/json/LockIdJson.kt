package com.soltevel.coslock.bean.json

/**
 * 发送注册锁的mac得到id的json
 */

data class LockIdJson (
    /**
     * userId
     */
    var uid : Int,
    /**
     * 锁的id
     */
    var lock_id : Int,
    /**
     * isFirstRegisteredLock
     */
    var isFirst:Int

)
