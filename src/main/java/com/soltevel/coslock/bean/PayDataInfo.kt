/*
 * Holds five mutable, non-null strings of a signed payment request, timeStamp included.
 */
package com.soltevel.coslock.bean

data class PayDataInfo(var appId:String,
                       var timeStamp:String,
                       var nonceStr:String,
                       var signType:String,
                       var paySign:String)
