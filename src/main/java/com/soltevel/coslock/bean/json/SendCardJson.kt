package com.soltevel.coslock.bean.json

/**
 * A plain class, so two instances with equal fields are not equal.
 */
class SendCardJson(
    var uid: Int,           //用户uid
    var endtime: Int,       //到期时间
    var is_check: Int,      //是否校验卡号
    var lock_id: Int,       //锁ID
    var mac_id: String,     //mac地址
    var manage_id: Int,     //锁关联ID
    var mobile: String,     //用户手机号
    var starttime: Int,     //开始时间
    var card_num: String    //IC卡号
)
