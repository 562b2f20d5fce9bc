package com.soltevel.coslock.bean

/**
 * One order of the bill list, shown as is.
 */
data class BillSon2Bean(
    var order_cost: String,
    var create_time: String,
    var showMessage: String
)
