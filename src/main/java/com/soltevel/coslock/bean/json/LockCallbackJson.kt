package com.soltevel.coslock.bean.json

/**
 * 锁回调json
 */

class LockCallbackJson (
    /**
     * userId
     */
    var uid : Int,
    /**
     * macId
     */
    var mac_id : String,
    /**
     * 返回数据数组
     */
    var str : String
)
