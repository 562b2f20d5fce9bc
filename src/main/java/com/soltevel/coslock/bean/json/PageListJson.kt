package com.soltevel.coslock.bean.json

/**
 * Mirrors PageJson's fields; instances compare equal only to other PageListJson values.
 */
data class PageListJson(var uid: Int,var page: Int,var pageSize: Int)
