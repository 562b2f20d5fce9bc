package com.soltevel.coslock.bean.json

/**
 * Both times are Int, so each must fit the 32-bit signed range.
 */
class AddCardJson (
    var uid: Int,
    var mac_id: String,
    var card_num: String,
    var manage_id: Int,
    var type: Int,  //1为循环 2为三次
    var end_time: Int,  //结束时间
    var start_time: Int,    //开始时间
    var isGateWay: Int, //否为网关解锁 1为是 0为没有
    var is_lora: Int,
)
