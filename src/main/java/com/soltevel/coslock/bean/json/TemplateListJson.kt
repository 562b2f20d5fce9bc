/*
 * Bundles an integer id with a page number and page size, and data-class equality compares all
 * three.
 */
package com.soltevel.coslock.bean.json

data class TemplateListJson (
    var uid: Int,       // 用户id
    var page: Int,                       // 第几页
    var pageSize : Int
)
