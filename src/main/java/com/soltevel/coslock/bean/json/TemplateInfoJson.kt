/*
 * Holds two integer ids in one mutable object, with data-class equality and copy.
 */
package com.soltevel.coslock.bean.json

data class TemplateInfoJson (
    var uid: Int,                       // 用户id
    var template_id: Int,                       // 模板id
)
