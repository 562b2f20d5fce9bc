/*
 * Data class holding a uid, fingerprint, password, palm and card ids, and an is_coercion integer.
 */
package com.soltevel.coslock.bean.json

data class RecordOptJson(var uid: Int, var fingerprint_id: Int, var password_id: Int,var palm_id: Int, var card_id: Int,var is_coercion: Int)
