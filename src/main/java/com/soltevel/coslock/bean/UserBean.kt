/*
 * Holds one record as mutable properties that are all set through the constructor, with no
 * defaults, so every value must be supplied; only big_lock_ids and floor may be null.
 */
package com.soltevel.coslock.bean

/**
 * As a plain class rather than a data class, it gets no generated equals, hashCode, copy or
 * toString, so two instances with equal fields still compare unequal.
 */
class UserBean(
    var manage_id: Int,
    var uid: Int,
    var nickname: String,
    var avatar: String,
    var mobile: String,
    var start_time: String,
    var end_time: String,
    var type: Int,
    var card_power: Int,
    var fingerprint_power: Int,
    var power_password: Int,
    var is_face: Int,
    var is_admin: Int,
    var create_time: String,
    var face_power: Int,
    var managerPasswordNum: Int,
    var managerFingerprintNum: Int,
    var managerCardNum: Int,
    var adminname: String,
    var mobile_password_power: Int,
    var week_days: String,
    var day_start_time: String,
    var day_end_time: String,
    var big_lock_ids: String?,
    var is_access: Int,
    var note: String,
    var floor: String?
)
