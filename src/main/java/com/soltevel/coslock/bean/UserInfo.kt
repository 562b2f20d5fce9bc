/*
 * Holds one user's account and profile record as a single mutable value object that implements
 * Java Serializable.
 */
package com.soltevel.coslock.bean

import java.io.Serializable

/**
 * Every property is a non-null var in the primary constructor, so equals, hashCode, copy and
 * toString cover all of them. Any field can be changed after construction. Java serialization
 * succeeds because each field is a String or an Int.
 */
data class UserInfo(
    var uid: String,
    var groupid: Int,
    var mobile: String,
    var nickname: String,
    var user_name: String,
    var sex: Int,
    var avatar: String,
    var province: String,
    var city: String,
    var union_id: String,
    var open_id: String,
    var is_auth: Int,
    var status: Int,
    var note: String,
    var create_time: String,
    var start_time: String,
    var end_time: String,
    var is_face: Int,
    var img: String,
    var manage_id: Int,
    var id_card_no: String,
    var nation: String,
    var address: String,
    var birthday: String,
    var img_url: String,
    var update_time: String,
    var show_auth_module: Int,
    var des_key: String,
    var is_encryption: Int,
    var encryption_num: Int,
    var email: String,
    var roomNumber: String,
    var mac_id: String,
    var cash_money: String,
    var member_type: Int,
    var face_img_url: String,
    var registrationId: String,
    var token: String,
    var oa_open_id: String
) : Serializable
