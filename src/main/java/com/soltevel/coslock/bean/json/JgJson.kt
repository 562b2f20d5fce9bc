package com.soltevel.coslock.bean.json

/**
 * 发送激光推送json
 */

data class JgJson (
    /**
     * uid
     */
    var uid : Int,
    /**
     * registration_id
     */
    var registrationId : String
)
