/*
 * Holds uid, face_id and note as mutable, non-null properties. Because it is a data class,
 * equality compares these values.
 */
package com.soltevel.coslock.bean.json

data class UpdateLockFaceNoteJson(
        var uid: Int,
        var face_id: Int,
        var note:String
) {
}
