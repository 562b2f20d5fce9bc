package com.soltevel.coslock.bean

/**
 * 楼层
 */
data class LadderControlHolder(
    var floor:String,
    var isAvailable:Boolean,// 此楼层按钮是否可以按
    var isChoose:Boolean,// 此楼层按钮是否被选择
    var number:Int,//当前楼层
)
