/*
 * Holds six mutable, non-null fields, and copy() lets a caller change one while keeping the rest.
 */
package com.soltevel.coslock.bean

data class PassBean (var card_num: String,
                var fingerprint_num: String,
                var manager_id: Int,
                var password: String,
                var status: Int,
                var type: Int
)
