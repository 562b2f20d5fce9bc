/*
 * Holds uid, mac_id, manage_id and note with an integer start_time to end_time window.
 */
package com.soltevel.coslock.bean.json

class AddFingerprintJson (
    var uid: Int,
    var mac_id: String,
    var start_time: Int,  //开始时间
    var end_time: Int,  //结束时间
    var manage_id: Int, //绑定锁管理员的id
    var note: String,
)
