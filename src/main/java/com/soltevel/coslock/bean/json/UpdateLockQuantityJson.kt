/*
 * Holds uid, lock_id and an Int quantity, all mutable. As a plain class, it has reference
 * equality.
 */
package com.soltevel.coslock.bean.json

class UpdateLockQuantityJson(
        var uid: Int,
        var lock_id: Int,
        var quantity: Int
) {
}
