package com.soltevel.coslock.bean.json

/**
 * 发送主卡添加的json
 */

data class MainCardAddJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * cardnum
     */
    var card_num : String,
    /**
     * 功能
     */
    var card_function : Int,
    /**
     * 结束时间
     */
    var endtime : Int,
    /**
     * manageid
     */
    var manage_id:Int,
    /**
     * 回调是否有密码 0/1
     */
    var is_check : Int,
    /**
     * note
     */
    var note : String
    )
