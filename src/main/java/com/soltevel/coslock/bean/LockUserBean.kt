package com.soltevel.coslock.bean

/**
 * Carries a lock user's profile, and data-class equality compares every constructor field.
 */
data class LockUserBean(
    var uid: Int,
    var mobile: String,
    var nickname: String,
    var avatar: String,
    var is_auth: Int
)
