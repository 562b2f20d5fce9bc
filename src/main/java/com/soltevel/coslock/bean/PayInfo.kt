/*
 * Pairs integer needPay and payMoney with a required, non-nullable PayDataInfo.
 */
package com.soltevel.coslock.bean

data class PayInfo(var needPay:Int,
var payData:PayDataInfo,
var payMoney:Int)
