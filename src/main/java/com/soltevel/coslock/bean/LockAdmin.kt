package com.soltevel.coslock.bean

/**
 * Pairs a mobile string, which may be null, with an integer manage_id.
 */
data class LockAdmin(
    var mobile: String?,
    var manage_id: Int,
)
