package com.soltevel.coslock.bean.json

/**
 * 发送锁设置json
 */

class LockSettingJson (
    /**
     * userId
     */
    var uid : Int,
    /**
     * macId
     */
    var mac_id : String
    )
