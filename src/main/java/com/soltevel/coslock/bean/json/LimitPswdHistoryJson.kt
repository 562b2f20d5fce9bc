package com.soltevel.coslock.bean.json

/**
 * 发送权限变更历史json
 */

class LimitPswdHistoryJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * 锁的id
     */
    var lock_id : Int,
    /**
     * 页数
     */
    var page : Int,
    /**
     * 多少条/页
     */
    var pageSize : Int

)
