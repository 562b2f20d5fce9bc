package com.soltevel.coslock.bean.json

/**
 * 发送权限变更json
 */

class LimitPswsJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * 锁的id
     */
    var lock_id : Int,
    /**
     * 类型
     */
    var type : Int,
    /**
     * hexString
     */
    var note : String,
    /**
     * 开始时间
     */
    var startTime : String,
    /**
     * 结束时间
     */
    var endTime : String
)
