/*
 * Holds uid, password_id and note, all mutable and non-null, in a plain class with no generated
 * copy.
 */
package com.soltevel.coslock.bean.json

class UpdatePasswordNoteJson(
        var uid: Int,
        var password_id: Int,
        var note:String
) {
}
