package com.soltevel.coslock.bean

/**
 *
 *  FaceBean
 *  功能描述：FaceBean
 *
 */

data class FaceBean(
    var id: Int,
    var face_id: Int,
    var uid: Int,
    var note: String,     //描述
    var face_img: String,    //图片
    var start_time: Int,   //有效期开始
    var end_time: Int,   //有效期结束
    var is_remote: Int,
    var palm_id: Int,
    var is_coercion: Int,
    var avatar: String
)
