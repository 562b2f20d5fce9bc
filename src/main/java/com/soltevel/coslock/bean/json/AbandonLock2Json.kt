/*
 * Pairs a uid with a lock_id; not being a data class, instances compare by reference.
 */
package com.soltevel.coslock.bean.json

class AbandonLock2Json(
    var uid: Int,
    var lock_id: Int
)
