package com.soltevel.coslock.bean.json

/**
 * Data class, so copy() can change one field, such as nickname.
 */
data class AddCupCardJson(
    var uid: Int,
    var card_num: String,
    var lockNum: Int,   //1
    var time: String,   //1-3-5-7-9
    var is_check: Int,  //1对周一 2对周二 3周三 4周4 5周五 6周6 7周日
    var nickname: String
)
