package com.soltevel.coslock.bean.json

/**
 * Data class of uid, page and pageSize with value-based equality and copy.
 */
data class OrderJson(var uid: Int,var page: Int,var pageSize: Int)
