/*
 * Groups the needPay and payMoney integers with the PayBean held in payData.
 */
package com.soltevel.coslock.bean

data class WXPayBean(
    var needPay: Int,
    var payData: PayBean,
    var payMoney: Int,
)
