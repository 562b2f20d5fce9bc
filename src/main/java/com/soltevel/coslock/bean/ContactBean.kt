package com.soltevel.coslock.bean

/**
 * One contact of the user list; nickname may be empty for a user who is not verified.
 */
data class ContactBean(
    var uid: Int,
    var nickname: String,
    var avatar: String
)
