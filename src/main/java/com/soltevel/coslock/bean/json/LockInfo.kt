package com.soltevel.coslock.bean.json

/**
 * 锁的详情项目
 */

data class LockInfo (
    /**
     * 主题名称
     */
    var k : String,
    /**
     * 数值
     */
    var v : String,
    /**
     * 0可点击
     */
    var l:String
    )
