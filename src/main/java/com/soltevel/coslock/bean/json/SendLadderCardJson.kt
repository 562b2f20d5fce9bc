package com.soltevel.coslock.bean.json

/**
 * Unlike SendCardJson, it has end_time but no start time or mac_id.
 */
data class SendLadderCardJson(
    var uid: Int,          //用户uid
    var lock_id: Int,       //房间ID
    var end_time: Int,      //到期时间
    var is_check: Int,      //是否校验卡号
    var mobile: String,     //用户手机号
    var card_num: String,    //IC卡号
    var floor: String       //房间楼层信息
)
