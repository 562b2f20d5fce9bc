package com.soltevel.coslock.base

/**
 * Payload of the replies that carry data for the lock: sendLockData holds the packets to write to
 * the lock, is_update says whether they must be written (1) or not. The id fields carry the id the
 * server gave to the new password, card, fingerprint, palm or open-log entry; a reply fills only
 * the one that fits it, the others stay 0.
 */
data class BaseData<T>(
    @JvmField var is_update: Int = 0,
    var sendLockData: List<T> = ArrayList(),
    var password_id: Int = 0,
    var card_id: Int = 0,
    var fingerprint_id: Int = 0,
    var palm_id: Int = 0,
    var historyId: Int = 0
) {
    /**
     * Some screens read the flag with a call instead of the property.
     */
    fun is_update(): Int = is_update
}
