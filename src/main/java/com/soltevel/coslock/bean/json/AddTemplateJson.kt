package com.soltevel.coslock.bean.json

/**
 * 添加/修改价格模板，date_price 为 SpecialPriceBean 列表的 JSON
 */
data class AddTemplateJson(
    var uid: Int,
    var template_id: Int,
    var name: String,
    var usual_price: String,
    var weekend_price: String,
    var date_price: String,
    var deposit: String
)
