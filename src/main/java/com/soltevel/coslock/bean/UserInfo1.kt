package com.soltevel.coslock.bean

/**
 * The user's identity card data; user_name is empty when none is on file.
 */
data class UserInfo1(
    var user_name: String,
    var sex: String,
    var nation: String,
    var birthday: String,
    var address: String,
    var id_card_no: String,
    var face_img_url: String
)
