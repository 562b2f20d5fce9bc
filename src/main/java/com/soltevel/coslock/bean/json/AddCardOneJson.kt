/*
 * Holds uid, mac_id and manage_id with an integer start_time to end_time window.
 */
package com.soltevel.coslock.bean.json

class AddCardOneJson (
    var uid: Int,
    var mac_id: String,
    var manage_id: Int,
    var start_time: Int,  //开始时间
    var end_time: Int,  //结束时间
)
