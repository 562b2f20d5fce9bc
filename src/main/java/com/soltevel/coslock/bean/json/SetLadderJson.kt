package com.soltevel.coslock.bean.json

/**
 * status is held as a String, while position is an Int.
 */
data class SetLadderJson(
    var uid: Int, //用户uid
    var id: Int, //设置ladderId
    var text: String,//传递过来的字符串
    var position:Int,//备用标识位置
    var status:String  //状态
)
