package com.soltevel.coslock.bean

import com.soltevel.coslock.base.BaseList

/**
 * Order list reply: the account's money summary and one page of orders.
 */
data class BillBean(
    var moneyInfo: MoneyInfo,
    var orderList: BaseList<BillSon2Bean>
) {
    /**
     * total_money is a String; PayActivity parses it with toDouble().
     */
    data class MoneyInfo(var total_money: String)
}
