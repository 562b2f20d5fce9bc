/*
 * Mutable data class that joins a user id, a face id and a note string.
 */
package com.soltevel.coslock.bean.json

data class UpdateFaceNoteJson(var uid: Int, var face_id: Int, var note: String)
