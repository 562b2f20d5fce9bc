/*
 * Holds uid, lock_id and note as mutable, non-null properties, with reference equality and no
 * generated copy.
 */
package com.soltevel.coslock.bean.json

class UpdateLockNoteJson(
        var uid: Int,
        var lock_id: Int,
        var note: String
) {
}
