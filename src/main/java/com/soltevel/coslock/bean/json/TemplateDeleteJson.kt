package com.soltevel.coslock.bean.json

//模板删除json
data class TemplateDeleteJson(
    var uid: Int,
    var template_id: Int,
)
