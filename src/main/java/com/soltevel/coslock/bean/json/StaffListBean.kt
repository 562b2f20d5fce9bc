package com.soltevel.coslock.bean.json

/**
 * Staff list request, selecting which page and how many per page.
 */
data class StaffListBean(
    var uid : Int, //用户id
    var pageSize: Int, //每页显示数
    var page : Int, //页数
)
