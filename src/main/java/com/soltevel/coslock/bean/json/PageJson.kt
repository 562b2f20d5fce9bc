package com.soltevel.coslock.bean.json

/**
 * Has the same three fields as OrderJson, yet never equals an OrderJson, because the generated
 * equality checks the type.
 */
data class PageJson(var uid: Int,var page: Int,var pageSize: Int)
