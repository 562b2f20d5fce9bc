package com.soltevel.coslock.bean.json

//设置店铺信息json
class SetStoreInfoJson(
    var uid: Int,
    var image: String,
    var name: String,
    var address: String,
    var tel: String,
    var desc: String,
    var in_time: Int,
    var out_time: Int,
    var trapeze: String,
    var images: String,
    var unlock_type: String,
    var breakfast_info: String,
)
