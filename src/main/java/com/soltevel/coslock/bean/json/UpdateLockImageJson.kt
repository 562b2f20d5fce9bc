/*
 * Holds uid, lock_id and image. As a plain class, its instances compare by reference rather than
 * by value.
 */
package com.soltevel.coslock.bean.json

class UpdateLockImageJson(
        var uid: Int,
        var lock_id: Int,
        var image: String
) {
}
