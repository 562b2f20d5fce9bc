package com.soltevel.coslock.bean.json

/**
 * 发送获取人脸列表json
 */

data class LockFaceListJson (
    /**
     * uid
     */
    var uid : Int,

    /**
     * manageid
     */
    var manage_id : Int,
    /**
     * 页数
     */
    var page: Int,
    /**
     * 多少条/页
     */
    var pageSize: Int

)
