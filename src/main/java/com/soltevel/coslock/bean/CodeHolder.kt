package com.soltevel.coslock.bean

/**
 * CPU card issue code: the encryption number to write and the time it was made for.
 */
data class CodeHolder(
    var cpu_encryption_num: Int,
    var time: String
)
