package com.soltevel.coslock.bean

/**
 * A room price template. date_price is a JSON list of SpecialPriceBean.
 */
data class TemplateBean(
    var template_id: Int,
    var name: String,
    var usual_price: String,
    var weekend_price: String,
    var date_price: String,
    var deposit: String
)
