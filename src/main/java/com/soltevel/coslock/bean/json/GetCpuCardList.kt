package com.soltevel.coslock.bean.json

/**
 *     desc   : CPU 卡列表
 */
data class GetCpuCardList(
    var uid : Int,
    var page : Int,
    var pageSize: Int
)
