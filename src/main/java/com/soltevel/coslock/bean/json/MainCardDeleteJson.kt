package com.soltevel.coslock.bean.json

/**
 * 发送主卡删除的json
 */

data class MainCardDeleteJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * id
     */
    var id : Int
    )
