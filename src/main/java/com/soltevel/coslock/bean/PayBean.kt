/*
 * Carries signed payment parameters; since package is a Kotlin keyword, @SerializedName maps the
 * JSON key package onto package_name.
 */
package com.soltevel.coslock.bean

import com.google.gson.annotations.SerializedName

data class PayBean(
        var appId:String,
        //时间戳
        var timeStamp:String,
        //随机串
        var nonceStr:String,
        //数据包
        @SerializedName("package")
        var package_name:String,
        //签名方式
        var signType:String,
        //签名
        var paySign:String

)
